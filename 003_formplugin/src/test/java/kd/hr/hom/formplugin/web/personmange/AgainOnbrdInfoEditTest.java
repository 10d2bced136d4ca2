package kd.hr.hom.formplugin.web.personmange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.ViewMessage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hom.common.enums.AgainCheckResultsEnum;
import kd.hr.hom.common.enums.ViewTypeEnum;

/**
 * J05: a former employee is onboarded again on the re-onboarding handling page (viewtype 2).
 */
public class AgainOnbrdInfoEditTest {

    private Object snapshot;
    private DynamicObject employee;
    private DynamicObject org;
    private DynamicObject adminOrg;
    private DynamicObject position;

    @Before
    public void setUp() throws Exception {
        snapshot = DataStore.snapshot();
        save(baseData("bos_devportal_bizapp", null, "hom", "入职管理"));
        org = save(baseData("bos_org", null, "HN01", "华南科技有限公司"));
        adminOrg = baseData("haos_adminorghr", null, "HN01-RD", "研发部");
        adminOrg.set("org", org);
        save(adminOrg);
        position = baseData("hbpm_positionhr", null, "HN01-RD-JAVA", "Java 开发工程师");
        position.set("adminorg", adminOrg);
        save(position);
        // The former employee: person, employee, the last person file (old number) and the quit record.
        DynamicObject person = hrpi(baseData("hrpi_person", null, "P001", "李明"));
        person.set("personindexid", 7001L);
        save(person);
        employee = hrpi(baseData("hrpi_employee", null, "E001", "李明"));
        employee.set("person", person);
        employee.set("mid", 8001L);
        save(employee);
        DynamicObject file = hrpi(baseData("hspm_ermanfile", null, "GH000123", "李明"));
        file.set("person", person);
        file.set("filetype", 1050L);
        file.set("bsed", date("2020-01-01"));
        save(file);
        DynamicObject quit = baseData("hbss_laborrelstatus", null, "1030", "离职");
        quit.set("labrelstatusprd", save(baseData("hbss_labrelstatusprd", 1020L, "1020", "离职")));
        save(quit);
        DynamicObject quitRel = hrpi(BusinessDataServiceHelper.newDynamicObject("hrpi_empnonentrel"));
        quitRel.set("person", person);
        quitRel.set("startdate", date("2024-06-30"));
        quitRel.set("laborrelstatus", quit);
        save(quitRel);
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    @Test
    public void onboardsAFormerEmployeeAgain() throws Exception {
        FormView body = openReentry();
        FormView bill = fillIn(FormHost.child(body, "hom_onbrdinfo"), "2025-09-01");
        DynamicObject data = bill.getModel().getDataEntity();
        // Picking the former employee brings in the name and the number of the last person file.
        assertEquals("李明", data.getString("name"));
        assertEquals("GH000123", data.getString("oldemployeeno"));
        bill.getControl("startschema").click();
        assertEquals(AgainCheckResultsEnum.PASS.getCode(), data.getString("againcheckresults"));
        String newNumber = data.getString("employeeno");
        assertFalse(newNumber.isEmpty());
        body.invokeOperation("btn_billsave");

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(data.getPkValue(), "hom_onbrdinfo");
        assertEquals(ViewTypeEnum.AGAIN.getCode(), saved.getString("viewtype"));
        assertEquals(employee.getPkValue(), saved.getLong("personfield.id"));
        assertEquals(8001L, saved.getLong("mid"));
        assertEquals(7001L, saved.getLong("personindexid"));
        assertEquals(newNumber, saved.getString("employeeno"));
        assertEquals("GH000123", saved.getString("oemployeeno"));
    }

    @Test
    public void entryBeforeTheQuitDateIsRefused() throws Exception {
        FormView body = openReentry();
        fillIn(FormHost.child(body, "hom_onbrdinfo"), "2024-06-01");
        body.invokeOperation("btn_billsave");

        assertEquals(0, BusinessDataServiceHelper.load("hom_onbrdinfo", "id", new QFilter[0]).length);
        assertEquals("该员工属于再次入职，入职日期需大于或等于2024-06-30", lastMessage(body).getText());
    }

    @Test
    public void analysisWantsTheWorkFieldsFirst() throws Exception {
        DynamicObject prompt = BusinessDataServiceHelper.newDynamicObject("hrcs_prompt");
        prompt.set("id", 1652270893646372864L);
        prompt.set("enable", "1");
        prompt.set("selectcontent", "2");
        prompt.set("contenttext", "再进行分析。");
        save(prompt);
        FormView bill = FormHost.child(openReentry(), "hom_onbrdinfo");
        bill.getModel().setValue("personfield", employee.getPkValue());
        bill.getControl("startschema").click();

        assertEquals("请完善人事管理组织,用人单位,所属管理范围,入职部门,常驻工作地,用工关系类型,岗位等字段后再进行分析。",
            lastMessage(bill).getText());
        assertTrue(bill.getModel().getDataEntity().getString("againcheckresults").isEmpty());
    }

    private FormView openReentry() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hom_persononbrdhandlebody");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParam("onbrdid", "0");
        parameter.setCustomParam("candidateid", "0");
        parameter.setCustomParam("viewtype", ViewTypeEnum.AGAIN.getCode());
        return FormHost.open(parameter);
    }

    private FormView fillIn(FormView bill, String entryDate) throws Exception {
        IDataModel model = bill.getModel();
        model.setValue("personfield", employee.getPkValue());
        model.setValue("phone", "13912345678");
        model.setValue("gender", save(baseData("hbss_sex", 1010L, "1010", "男")).getPkValue());
        model.setValue("org", org.getPkValue());
        model.setValue("aadminorg", adminOrg.getPkValue());
        model.setValue("aposition", position.getPkValue());
        model.setValue("effectdatebak", date(entryDate));
        model.setValue("enterprise", save(baseData("hbss_enterprise", null, "HN", "华南科技")).getPkValue());
        model.setValue("managementscope", save(baseData("haos_adminorghr", null, "HN01-M", "华南管理范围")).getPkValue());
        model.setValue("baselocation", save(baseData("hbss_workplace", null, "SZ", "深圳")).getPkValue());
        model.setValue("laborreltype", save(baseData("hbss_laborreltype", null, "1010", "全职")).getPkValue());
        return bill;
    }

    private static ViewMessage lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    private static Date date(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /** A current, valid and effective record of the person data (hrpi). */
    private static DynamicObject hrpi(DynamicObject data) {
        data.set("iscurrentversion", "1");
        data.set("datastatus", "1");
        data.set("businessstatus", "1");
        return data;
    }

    private static DynamicObject baseData(String entity, Long id, String number, String name) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        if (id != null) {
            data.set("id", id);
        }
        data.set("number", number);
        data.set("name", name);
        data.set("enable", "1");
        data.set("status", "C");
        return data;
    }

    private static DynamicObject save(DynamicObject data) {
        SaveServiceHelper.save(new DynamicObject[] {data});
        return data;
    }
}
