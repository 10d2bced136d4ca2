/*
 * Tests OnbrdController through post, which does what the OpenAPI host does. method finds the
 * public method whose ApiPostMapping value equals the path. validate checks its parameters with
 * javax.validation, using the groups named by @Validated. The controller is invoked only when no
 * constraint is violated. setUp saves the base data the model's fields name by number: credential
 * type 1010, admin org RD and position RD-JAVA. bill stores onboarding bills for the update tests,
 * and tearDown restores the DataStore snapshot.
 */
package kd.hr.hom.mservice.onbrd;

import static kd.hr.hom.mservice.HomTestData.newObject;
import static kd.hr.hom.mservice.HomTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.executable.ExecutableValidator;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.validation.annotation.Validated;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.hr.hom.common.constant.BaseDataIdConstants;
import kd.hr.hom.mservice.model.OnbrdModel;

/**
 * The OpenAPI controller, called as the OpenAPI host calls it: the request model is checked against its
 * javax.validation constraints (with the method's validation group), then the mapped method is invoked.
 */
public class OnbrdControllerTest {

    /**
     * Built once for all tests. ParameterMessageInterpolator resolves constraint messages without
     * an expression-language implementation on the classpath.
     */
    private static final ExecutableValidator VALIDATOR = Validation.byDefaultProvider().configure()
        .messageInterpolator(new ParameterMessageInterpolator()).buildValidatorFactory().getValidator().forExecutables();

    private Object snapshot;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        save("bos_devportal_bizapp", "number", "hom");
        // The credential type gets the fixed id 1010, which the bills saved by bill reference in
        // certificatetype.
        save("hbss_credentialstype", "number", "1010", "id", 1010L, "enable", "1");
        DynamicObject org = save("bos_org", "number", "HN01");
        // The admin org's org is stored as the organisation's id, not as the object.
        DynamicObject rd = save("haos_adminorghr", "number", "RD", "name", "研发部", "org", org.getLong("id"),
            "enable", "1");
        // the preset base data that the model's defaults name
        save("bd_country", "number", "001");
        save("hbss_depcytype", "number", "1010_S");
        save("hbss_empgroup", "number", "1010_S", "bussinessfield", BaseDataIdConstants.HBSS_BUSSINESSFIELD_103010);
        // The position belongs to admin org RD, matching the model's aadminorg RD and
        // apositionvalue RD-JAVA.
        save("hbpm_positionhr", "number", "RD-JAVA", "name", "Java 开发工程师",
            "adminorg", rd.getLong("id"));
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    /** A valid request passes the constraints and stops at the licence check: no bill is made. */
    @Test
    public void createIsRefusedByTheLicence() {
        // One valid model passes the constraints; the controller refuses it with error 10003
        // (licence count exceeded) and saves no hom_onbrdinfo row.
        CustomApiResult<?> result = post("/create", Collections.singletonList(model("C-0001", "李明")));

        assertFalse(result.getStatus());
        assertEquals("10003", result.getErrorCode());
        assertEquals("许可数量已超，请联系管理员添加", result.getMessage());
        assertEquals(0, BusinessDataServiceHelper.load("hom_onbrdinfo", "id", null).length);
    }

    /** The host refuses values outside the declared ones (EnumValidate) and over-long texts; more than 100 rows are refused. */
    @Test
    public void constraintsRefuseBadRequests() {
        OnbrdModel bad = model("C-0001", "李明");
        bad.getJobInfoModel().setApositiontype("9");
        bad.getTutorInfoModel().setPerprobationtime("5");
        bad.getBaseInfoModel().setCandidatenumber("C-0001-0002-0003-0004-0005-0006");

        // The TreeSet sorts the paths, so the expected string lists them alphabetically. The
        // candidate number has 31 characters.
        assertEquals("[baseInfoModel.candidatenumber, jobInfoModel.apositiontype, tutorInfoModel.perprobationtime]",
            violations("/create", Collections.singletonList(bad)).toString());
        // The unchanged model from model() has no violations, so each violation above comes from
        // the field changed on it.
        assertTrue(violations("/create", Collections.singletonList(model("C-0001", "李明"))).isEmpty());

        List<OnbrdModel> tooMany = new ArrayList<>();
        // 101 models pass the constraints, because post would otherwise answer code "400". The
        // 10002 refusal therefore comes from the controller itself.
        for (int i = 0; i < 101; i++) {
            tooMany.add(model("C-" + i, "李明"));
        }
        assertEquals("10002", post("/create", tooMany).getErrorCode());
    }

    /** Beside the licence: a bill waiting to start is updated from the model; a started one is not, nor one that is not stored. */
    @Test
    public void updatesABillWaitingToStart() {
        // enrollstatus "1" is a bill waiting to start and "2" a started one.
        long waiting = bill("C-0001", "1");
        long started = bill("C-0002", "2");
        OnbrdModel rename = model("C-0001", "李明明");
        rename.setId(waiting);
        OnbrdModel late = model("C-0002", "王芳");
        late.setId(started);
        List<OnbrdModel> models = new ArrayList<>();
        models.add(rename);
        models.add(late);
        OnbrdModel unknown = model("C-0003", "赵六");
        // No bill is stored under 424242, and the update must not create one.
        unknown.setId(424242L);
        models.add(unknown);

        CustomApiResult<?> result = post("/update", models);

        // The call succeeds as a whole; per-row errors are returned as a map keyed by the 1-based
        // row position (Integer keys, so get(2) matches).
        assertTrue(result.getMessage(), result.getStatus());
        Map<?, ?> errors = (Map<?, ?>) result.getData();
        assertEquals(errors.toString(), 2, errors.size());
        assertTrue(errors.toString(), errors.get(2).toString().contains("入职单已启动、已入职、已终止不能更新"));
        assertTrue(errors.toString(), errors.get(3).toString().contains("原始入职单据不存在"));
        assertNull(BusinessDataServiceHelper.loadSingle(424242L, "hom_onbrdinfo"));
        DynamicObject renamed = BusinessDataServiceHelper.loadSingle(waiting, "hom_onbrdinfo");
        assertEquals("李明明", renamed.getString("name"));
        // The admin org number RD from the model is resolved to the admin org saved in setUp.
        assertEquals("研发部", renamed.getString("aadminorg.name"));
        assertEquals("王芳", BusinessDataServiceHelper.loadSingle(started, "hom_onbrdinfo").getString("name"));
    }

    /** Base data deleted after one request is refused by the next: no request reuses another's base data. */
    @Test
    public void updateRefusesAnAdminOrgDeletedSinceTheLastRequest() {
        OnbrdModel rename = model("C-0001", "李明明");
        rename.setId(bill("C-0001", "1"));
        // The first update has no row errors, so the second one fails only because RD was deleted
        // in between.
        assertEquals("{}", post("/update", Collections.singletonList(rename)).getData().toString());
        DeleteServiceHelper.delete("haos_adminorghr", new QFilter[] {new QFilter("number", "=", "RD")});

        Map<?, ?> errors = (Map<?, ?>) post("/update", Collections.singletonList(rename)).getData();
        // Row 1 now fails with "no base data with number RD".
        assertTrue(errors.toString(), errors.get(1).toString().contains("不存在编码为RD的基础资料"));
    }

    /**
     * The defaults refer by number to the base data from setUp; apositiontype "1" goes with
     * apositionvalue set to the position number.
     */
    private static OnbrdModel model(String candidateNumber, String name) {
        OnbrdModel model = new OnbrdModel();
        model.setEffectdate(new Date());
        model.getBaseInfoModel().setName(name);
        model.getBaseInfoModel().setCandidatenumber(candidateNumber);
        model.getBaseInfoModel().setPhone("13912345678");
        model.getBaseInfoModel().setCertificatetype("1010");
        model.getBaseInfoModel().setCertificatenumber("440305199003071236");
        model.getOrgInfoModel().setAadminorg("RD");
        model.getJobInfoModel().setApositiontype("1");
        model.getJobInfoModel().setApositionvalue("RD-JAVA");
        return model;
    }

    private static long bill(String candidateNumber, String enrollStatus) {
        // The bill is built unsaved, with a phone number in a different format from the model's.
        DynamicObject bill = newObject("hom_onbrdinfo", "candidatenumber", candidateNumber, "name", "王芳",
            "phone", "+86-13912345678", "enrollstatus", enrollStatus, "certificatetype", 1010L,
            "certificatenumber", "440305199003071236");
        // hcf keeps a candidate as its own business object (boid)
        DynamicObject candidate = save("hcf_candidate", "number", candidateNumber);
        candidate.set("boid", candidate.getLong("id"));
        // The candidate is saved a first time to get its id, then again with boid set to that id.
        // The bill stores the candidate's id.
        bill.set("candidate", save(candidate).getLong("id"));
        return save(bill).getLong("id");
    }

    /** The host: validate the parameters with the method's group, refuse on violations, else invoke. */
    private static CustomApiResult<?> post(String path, Object... args) {
        Method method = method(path);
        if (!validate(method, args).isEmpty()) {
            // A violation gives a failure with code "400" and the violation text, without invoking
            // the controller.
            return CustomApiResult.fail("400", validate(method, args).toString());
        }
        try {
            return (CustomApiResult<?>) method.invoke(new OnbrdController(), args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Set<String> violations(String path, Object... args) {
        Set<String> paths = new TreeSet<>();
        for (ConstraintViolation<OnbrdController> violation : validate(method(path), args)) {
            String property = violation.getPropertyPath().toString();
            // A parameter violation's path looks like create.arg0[0].jobInfoModel.apositiontype.
            // Cutting after "]." keeps jobInfoModel.apositiontype. A path without "]." would only
            // lose its first character, since indexOf gives -1.
            paths.add(property.substring(property.indexOf("].") + 2));
        }
        return paths;
    }

    private static Set<ConstraintViolation<OnbrdController>> validate(Method method, Object[] args) {
        Validated validated = method.getAnnotation(Validated.class);
        // Without @Validated the group array is empty, which javax.validation treats as the
        // Default group.
        Class<?>[] groups = validated == null ? new Class<?>[0] : validated.value();
        return VALIDATOR.validateParameters(new OnbrdController(), method, args, groups);
    }

    private static Method method(String path) {
        // Only public methods are searched, and the first one mapped to the path wins; an unmapped
        // path throws IllegalArgumentException.
        for (Method method : OnbrdController.class.getMethods()) {
            ApiPostMapping mapping = method.getAnnotation(ApiPostMapping.class);
            if (mapping != null && path.equals(mapping.value())) {
                return method;
            }
        }
        throw new IllegalArgumentException(path);
    }
}
