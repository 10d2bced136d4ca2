/*
 * Tests the re-onboarding handling page. Picking a former employee fills the bill from his current
 * person data. Clicking startschema runs the re-entry check against the prohibiting rules of the
 * bill's business unit. Saving stores the bill as a re-entry carrying the employee's ids and old
 * number. setUp saves, through hrpi, a person, an employee and a person file marked current, valid
 * and effective, plus a non-entry relation with a quit status whose start date bounds the entry
 * date from below. Each test opens the page through openReentry and, where the check needs work
 * fields, fills the child bill hom_onbrdinfo through fillIn; tearDown restores the snapshot.
 */
package kd.hr.hom.formplugin.web.personmange;

import static kd.hr.hom.formplugin.HomTestData.baseData;
import static kd.hr.hom.formplugin.HomTestData.date;
import static kd.hr.hom.formplugin.HomTestData.lastMessage;
import static kd.hr.hom.formplugin.HomTestData.lastShown;
import static kd.hr.hom.formplugin.HomTestData.newObject;
import static kd.hr.hom.formplugin.HomTestData.openHandleBody;
import static kd.hr.hom.formplugin.HomTestData.position;
import static kd.hr.hom.formplugin.HomTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hom.common.enums.AgainCheckResultsEnum;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;
import kd.hr.hom.common.enums.ViewTypeEnum;

/**
 * A former employee is onboarded again on the re-onboarding handling page (viewtype 2).
 */
public class AgainOnbrdInfoEditTest {

    private Object snapshot;
    private DynamicObject employee;
    private DynamicObject org;
    private DynamicObject adminOrg;
    private DynamicObject position;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        // The bill's admin org and org are taken from the position saved by position(), so all
        // three agree when fillIn sets them.
        position = position();
        adminOrg = position.getDynamicObject("adminorg");
        org = adminOrg.getDynamicObject("org");
        // The former employee: person, employee, the last person file (old number) and the quit record.
        DynamicObject person = hrpi(baseData("hrpi_person", null, "P001", "李明", "personindexid", 7001L));
        employee = hrpi(baseData("hrpi_employee", null, "E001", "李明", "person", person, "mid", 8001L,
            "empnumber", "GH000123"));
        // The person file's number equals the employee's empnumber; it is the old number the bill
        // shows after the pick.
        hrpi(baseData("hspm_ermanfile", null, "GH000123", "李明", "person", person, "filetype", 1050L,
            "bsed", date("2020-01-01")));
        // A labour relation status linked to its status period, which the non-entry relation below
        // points at.
        DynamicObject quit = save(baseData("hbss_laborrelstatus", null, "1030", "离职",
            "labrelstatusprd", save(baseData("hbss_labrelstatusprd", 1020L, "1020", "离职"))));
        // The relation's start date is the earliest entry date allowed;
        // entryBeforeTheQuitDateIsRefused enters an earlier date and expects a message naming this
        // one.
        hrpi(newObject("hrpi_empnonentrel", "person", person, "startdate", date("2024-06-30"),
            "laborrelstatus", quit));
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    @Test
    public void onboardsAFormerEmployeeAgain() {
        FormView body = openReentry();
        // The entry date is after the quit date, so the save goes through.
        FormView bill = fillIn(FormHost.child(body, "hom_onbrdinfo"), "2025-09-01");
        DynamicObject data = bill.getModel().getDataEntity();
        // Picking the former employee brings in the name and the number of the last person file.
        assertEquals("李明", data.getString("name"));
        assertEquals("GH000123", data.getString("oldemployeeno"));
        // The analysis must pass before saving, and it generates the new employee number read just
        // after.
        bill.getControl("startschema").click();
        assertEquals(AgainCheckResultsEnum.PASS.getCode(), data.getString("againcheckresults"));
        String newNumber = data.getString("employeeno");
        // The new number is only known once the analysis has run, so it is read from the model
        // rather than fixed.
        assertFalse(newNumber.isEmpty());
        // Saving goes through the handling page's button, not an operation of the child bill.
        body.invokeOperation("btn_billsave");

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(data.getPkValue(), "hom_onbrdinfo");
        assertEquals(ViewTypeEnum.AGAIN.getCode(), saved.getString("viewtype"));
        // personfield stores the employee's id, while mid and personindexid come from the employee
        // and person records.
        assertEquals(employee.getPkValue(), saved.getLong("personfield.id"));
        assertEquals(8001L, saved.getLong("mid"));
        assertEquals(7001L, saved.getLong("personindexid"));
        assertEquals(newNumber, saved.getString("employeeno"));
        assertEquals("GH000123", saved.getString("oemployeeno"));
    }

    @Test
    public void pickingTheFormerEmployeeFillsInHisHrpiInformation() {
        DynamicObject person = employee.getDynamicObject("person");
        // Extra current person records (gender, credential and contact), each linked to the
        // person, that the pick must copy into the bill.
        hrpi(newObject("hrpi_pernontsprop", "person", person,
            "gender", save(baseData("hbss_sex", 1020L, "1020", "女"))));
        hrpi(newObject("hrpi_percre", "person", person, "number", "440305199003071236",
            "credentialstype", save(baseData("hbss_credentialstype", 1010L, "1010", "中国居民身份证"))));
        hrpi(newObject("hrpi_percontact", "person", person, "phone", "13800002222", "peremail", "liming@example.com"));
        FormView bill = FormHost.child(openReentry(), "hom_onbrdinfo");
        // Setting personfield alone is enough; the fill-in follows from the value change.
        bill.getModel().setValue("personfield", employee.getPkValue());

        DynamicObject data = bill.getModel().getDataEntity();
        assertEquals("女", data.getString("gender.name"));
        assertEquals("中国居民身份证", data.getString("certificatetype.name"));
        assertEquals("440305199003071236", data.getString("certificatenumber"));
        assertEquals("13800002222", data.getString("phone"));
        assertEquals("liming@example.com", data.getString("peremail"));
        assertEquals("GH000123", data.getString("oemployeeno"));
    }

    @Test
    public void aProhibitingRuleOfTheBillsOrgStopsTheReentry() {
        // A rule of another business unit with no condition must not affect this bill.
        reentryRule("HN02", null);
        // A rule of HN01 whose condition names admin org HN01-HR: the check still passes, so this
        // condition does not match the bill.
        reentryRule("HN01", new QFilter("reboard.aadminorg.number", "=", "HN01-HR"));
        FormView body = openReentry();
        FormView bill = fillIn(FormHost.child(body, "hom_onbrdinfo"), "2025-09-01");
        bill.getControl("startschema").click();
        assertEquals(AgainCheckResultsEnum.PASS.getCode(),
            bill.getModel().getDataEntity().getString("againcheckresults"));

        // Adding a rule whose condition names HN01-RD turns the next click into PROHIBIT, and a
        // form captioned with the prohibition reason is shown; the rules are read again at each
        // click.
        reentryRule("HN01", new QFilter("reboard.aadminorg.number", "=", "HN01-RD"));
        bill.getControl("startschema").click();
        assertEquals(AgainCheckResultsEnum.PROHIBIT.getCode(),
            bill.getModel().getDataEntity().getString("againcheckresults"));
        assertEquals("禁止再入职原因", lastShown(body).getCaption());
    }

    @Test
    public void entryBeforeTheQuitDateIsRefused() {
        FormView body = openReentry();
        fillIn(FormHost.child(body, "hom_onbrdinfo"), "2024-06-01");
        body.invokeOperation("btn_billsave");

        // No bill stored means the save was refused.
        assertEquals(0, BusinessDataServiceHelper.load("hom_onbrdinfo", "id", new QFilter[0]).length);
        assertEquals("该员工属于再次入职，入职日期需大于或等于2024-06-30", lastMessage(body));
    }

    @Test
    public void analysisWantsTheWorkFieldsFirst() {
        // An enabled prompt record under this fixed id; its contenttext ends the message asserted
        // below.
        save("hrcs_prompt", "id", 1652270893646372864L, "enable", "1", "selectcontent", "2",
            "contenttext", "再进行分析。");
        FormView bill = FormHost.child(openReentry(), "hom_onbrdinfo");
        // Only the employee is picked, so every work field stays empty.
        bill.getModel().setValue("personfield", employee.getPkValue());
        bill.getControl("startschema").click();

        assertEquals("请完善人事管理组织,用人单位,所属管理范围,入职部门,常驻工作地,用工关系类型,岗位等字段后再进行分析。",
            lastMessage(bill));
        // The analysis stops before running, so the check result stays empty.
        assertTrue(bill.getModel().getDataEntity().getString("againcheckresults").isEmpty());
    }

    private static FormView openReentry() {
        // Opens the handling page in add-new mode with viewtype set to the re-entry code; the two
        // "0" arguments are passed to openHandleBody as they stand.
        return openHandleBody(OperationStatus.ADDNEW, "0", "0", "viewtype", ViewTypeEnum.AGAIN.getCode());
    }

    private FormView fillIn(FormView bill, String entryDate) {
        // Sets each work field the analysis message asks for, plus phone and gender, and returns
        // the same bill for chaining.
        IDataModel model = bill.getModel();
        model.setValue("personfield", employee.getPkValue());
        model.setValue("phone", "13912345678");
        model.setValue("gender", save(baseData("hbss_sex", 1010L, "1010", "男")).getPkValue());
        model.setValue("org", org.getPkValue());
        model.setValue("aadminorg", adminOrg.getPkValue());
        model.setValue("aposition", position.getPkValue());
        // The entry date is entered in effectdatebak.
        model.setValue("effectdatebak", date(entryDate));
        model.setValue("enterprise", save(baseData("hbss_enterprise", null, "HN", "华南科技")).getPkValue());
        model.setValue("managementscope", save(baseData("haos_adminorghr", null, "HN01-M", "华南管理范围")).getPkValue());
        model.setValue("baselocation", save(baseData("hbss_workplace", null, "SZ", "深圳")).getPkValue());
        model.setValue("laborreltype", save(baseData("hbss_laborreltype", null, "1010", "全职")).getPkValue());
        return bill;
    }

    /** A prohibiting rule of the re-entry check for the business unit, on the condition (null: none). */
    private static void reentryRule(String buNumber, QFilter condition) {
        // The outputs permission "N" and tips are the rule's verdict and reason; a null condition
        // saves a rule that applies without condition.
        save("brm_rule", "scenenumber", RuleEngineSceneNumberEnum.HOMSCE_REBOARD_EXAMINE.getSceneNumber(),
            "bunumber", buNumber, "condition", condition, "outputs", "permission,tips", "permission", "N",
            "tips", "离职原因不允许再入职");
    }

    /** A current, valid and effective record of the person data (hrpi), saved. */
    private static DynamicObject hrpi(DynamicObject data) {
        data.set("iscurrentversion", "1");
        data.set("datastatus", "1");
        data.set("businessstatus", "1");
        return save(data);
    }
}
