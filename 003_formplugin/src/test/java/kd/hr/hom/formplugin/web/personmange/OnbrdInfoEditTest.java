/*
 * Drives the onboarding bill through the handling page by opening a new bill page, filling its
 * embedded hom_onbrdinfo form through fillIn and saving with the outer page's btn_billsave. Before
 * each test, setUp takes a data-store snapshot, then seeds a bill code rule, the ID-card
 * credential type, a sex record and a position whose admin org and org the bill uses. The tests
 * cover a create, reload, edit and save round trip, a blocking blacklist hit, an ignored blacklist
 * warning, a former employee sent to re-entry, an active employee refused, and job fields filled
 * from the position. tearDown restores the snapshot, so no test sees another's records.
 */
package kd.hr.hom.formplugin.web.personmange;

import static kd.hr.hom.formplugin.HomTestData.appParam;
import static kd.hr.hom.formplugin.HomTestData.baseData;
import static kd.hr.hom.formplugin.HomTestData.date;
import static kd.hr.hom.formplugin.HomTestData.lastMessage;
import static kd.hr.hom.formplugin.HomTestData.lastShown;
import static kd.hr.hom.formplugin.HomTestData.openHandleBody;
import static kd.hr.hom.formplugin.HomTestData.parameter;
import static kd.hr.hom.formplugin.HomTestData.position;
import static kd.hr.hom.formplugin.HomTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.ViewMessage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * An onboarding bill is created, edited and saved on the handling page (hom_persononbrdhandlebody) that
 * embeds the bill form hom_onbrdinfo; the blacklist and the former-employee (re-entry) checks guard it.
 */
public class OnbrdInfoEditTest {

    /**
     * One ID number is shared by the filled-in bill, the blacklist entry and the existing persons'
     * credentials, so each check matches on it.
     */
    private static final String ID_CARD = "440305199003071236";

    /**
     * Data-store state taken in setUp and restored in tearDown.
     */
    private Object snapshot;
    /**
     * Org id read from the position's admin org; fillIn writes it into the bill's org field.
     */
    private long org;
    private DynamicObject adminOrg;
    /**
     * Position from HomTestData.position(); choosingAPositionFillsItsJobFields adds job fields to
     * it and saves it again.
     */
    private DynamicObject position;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        // Code rule for hom_onbrdbillbase with prefix RZ- and a five-digit serial; the first test
        // expects the saved billno to start with RZ-.
        save("bos_coderule", "bizobject", "hom_onbrdbillbase", "prefix", "RZ-", "seriallength", 5);
        // Credential type 1010 is the id that the blacklist and hrpi_percre rows refer to.
        save(baseData("hbss_credentialstype", 1010L, "1010", "中国居民身份证"));
        // The first test expects the saved bill's gender to resolve to this record.
        save(baseData("hbss_sex", 1010L, "1010", "男"));
        position = position();
        adminOrg = position.getDynamicObject("adminorg");
        // The bill's org is the org that owns the position's admin org.
        org = adminOrg.getLong("org.id");
    }

    @After
    public void tearDown() {
        // Restoring discards every save made in the test, including those made in setUp.
        DataStore.restore(snapshot);
    }

    @Test
    public void createsEditsAndSavesABill() {
        FormView body = openNewBill();
        // The licence check of the new-bill page refuses: its message is shown (answering it closes the page).
        assertEquals(ViewMessage.Kind.CONFIRM, body.getMessages().get(0).getKind());
        // The filled child form's model key is used later to load the saved bill.
        FormView bill = fillIn(FormHost.child(body, "hom_onbrdinfo"));
        // Save is invoked on the outer handling page, not on the embedded bill form.
        body.invokeOperation("btn_billsave");

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getModel().getDataEntity().getPkValue(),
            "hom_onbrdinfo");
        assertTrue(saved.getString("billno").startsWith("RZ-"));
        // Status "1" is what the head below shows as 待启动.
        assertEquals("1", saved.getString("enrollstatus"));
        assertEquals("男", saved.getString("gender.name"));
        // Saving also stores a candidate in hcf_candidate and that candidate's credential in
        // hcf_cancre, looked up here by candidate.
        DynamicObject candidate = BusinessDataServiceHelper.loadSingle(saved.getLong("candidate.id"), "hcf_candidate");
        assertEquals("李明", candidate.getString("name"));
        assertEquals(ID_CARD, BusinessDataServiceHelper.loadSingle("hcf_cancre", "number",
            new QFilter[] {new QFilter("candidate", "=", candidate.getPkValue())}).getString("number"));
        // The page reloads the saved bill: its head shows the bill, as does the candidate's information page.
        FormView reloaded = FormHost.child(body, "hom_persononbrdhandlebody");
        FormView head = FormHost.child(reloaded, "hom_onbrddetailhead");
        assertEquals(saved.getString("billno"), ((Label) head.getControl("view_billno")).getText());
        assertEquals("待启动", ((Label) head.getControl("view_enrollstatus")).getText());
        assertEquals("常规入职", ((Label) head.getControl("viewtype")).getText());

        // onbrdid is passed as the raw key, while candidateid is passed as a string.
        FormView info = FormHost.open(parameter("hom_persononbrdinfobody", OperationStatus.ADDNEW,
            "onbrdid", saved.getPkValue(), "candidateid", String.valueOf(candidate.getPkValue())));
        Label name = FormHost.child(info, "hom_onbrdpersoninfohead").getControl("name");
        assertEquals("李明", name.getText());

        // modify reopens the embedded bill in EDIT status, and the second save updates the same
        // key rather than storing another bill.
        reloaded.invokeOperation("modify");
        FormView edit = FormHost.child(reloaded, "hom_onbrdinfo");
        assertEquals(OperationStatus.EDIT, edit.getFormShowParameter().getStatus());
        edit.getModel().setValue("phone", "13800001111");
        reloaded.invokeOperation("btn_billsave");
        assertEquals("13800001111", BusinessDataServiceHelper.loadSingle(saved.getPkValue(), "hom_onbrdinfo")
            .getString("phone"));
    }

    @Test
    public void blacklistedCandidateIsRefused() {
        // With ecertificatetypecheck on, the confirm page gets validLevel 1 and the save is
        // blocked.
        blacklist("ecertificatetypecheck");
        FormView body = openNewBill();
        fillIn(FormHost.child(body, "hom_onbrdinfo"));
        body.invokeOperation("btn_billsave");

        // No bill row is stored at all.
        assertEquals(0, BusinessDataServiceHelper.load("hom_onbrdinfo", "id", new QFilter[0]).length);
        FormShowParameter confirm = lastShown(body);
        assertEquals("hom_blacklistvalidconfirm", confirm.getFormId());
        assertEquals("1", confirm.getCustomParam("validLevel"));
        // The refusal goes through the confirm form; no plain message carries the raw key
        // inblacklist.
        for (ViewMessage message : body.getMessages()) {
            assertFalse("inblacklist".equals(message.getText()));
        }
    }

    @Test
    public void warnedCandidateIsSavedWhenTheUserIgnoresTheHit() {
        // With wcertificatetypecheck on, validLevel is 2, and the confirm form already opens while
        // the bill is being filled in, as a child of the bill.
        long hit = blacklist("wcertificatetypecheck");
        FormView body = openNewBill();
        FormView bill = fillIn(FormHost.child(body, "hom_onbrdinfo"));
        FormView confirm = FormHost.child(bill, "hom_blacklistvalidconfirm");
        assertEquals("2", confirm.getFormShowParameter().getCustomParam("validLevel"));
        // The map stands for what the confirm form returns: the OK button, the blacklist row id
        // and the ignore reason.
        Map<String, String> answer = new HashMap<>();
        answer.put("btnKey", "btnok");
        answer.put("blackListId", String.valueOf(hit));
        answer.put("ignorereason", "已核实非同一人");
        // Data is returned to the parent before closing, so the bill receives the answer before
        // the save.
        confirm.returnDataToParent(answer);
        confirm.close();
        body.invokeOperation("btn_billsave");

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getModel().getDataEntity().getPkValue(),
            "hom_onbrdinfo");
        // The ignored hit is stored on the bill as passblackliststatus "1" together with the
        // reason.
        assertEquals("1", saved.getString("passblackliststatus"));
        assertEquals("已核实非同一人", saved.getString("ignorereason"));
    }

    @Test
    public void formerEmployeeIsSentToReentry() {
        // Person with personindexid 7001 holds the same ID card, and that person's employment
        // relation is in a quit status (period 1020).
        DynamicObject person = save(baseData("hrpi_person", null, "P001", "李明", "personindexid", 7001L));
        save("hrpi_percre", "person", person, "credentialstype", 1010L, "number", ID_CARD);
        DynamicObject quit = save(baseData("hbss_laborrelstatus", null, "1030", "离职",
            "labrelstatusprd", save(baseData("hbss_labrelstatusprd", 1020L, "1020", "离职"))));
        DynamicObject employee = save(baseData("hrpi_employee", null, "E001", "李明"));
        save("hrpi_empentrel", "person", person, "employee", employee, "laborrelstatus", quit);

        FormView body = openNewBill();
        FormView bill = fillIn(FormHost.child(body, "hom_onbrdinfo"));

        // Filling in alone, with no save, closes the new-bill page and opens a re-entry handling
        // page (viewtype 2) from the bill, carrying the person index id.
        assertTrue(body.isClosed());
        FormShowParameter reentry = lastShown(bill);
        assertEquals("hom_persononbrdhandlebody", reentry.getFormId());
        assertEquals("2", reentry.getCustomParam("viewtype"));
        assertEquals(Long.valueOf(7001L), reentry.getCustomParam("personindexid"));
        FormView reentryBill = FormHost.child(FormHost.child(bill, "hom_persononbrdhandlebody"), "hom_onbrdinfo");
        // The re-entry bill's personfield points at the former employee record.
        assertEquals(employee.getPkValue(), reentryBill.getModel().getDataEntity().getLong("personfield.id"));
    }

    @Test
    public void activeStaffIsRefused() {
        // The same ID card is held by a person whose relation status is serving (period 1010).
        DynamicObject person = save(baseData("hrpi_person", null, "P002", "李明"));
        save("hrpi_percre", "person", person, "credentialstype", 1010L, "number", ID_CARD);
        DynamicObject serving = save(baseData("hbss_laborrelstatus", null, "1010", "在职",
            "labrelstatusprd", save(baseData("hbss_labrelstatusprd", 1010L, "1010", "在职"))));
        save("hrpi_empentrel", "person", person, "laborrelstatus", serving,
            "employee", save(baseData("hrpi_employee", null, "E002", "李明", "empnumber", "GH000456")));

        FormView body = openNewBill();
        fillIn(FormHost.child(body, "hom_onbrdinfo"));
        body.invokeOperation("btn_billsave");

        // The refused save stores nothing, and the last message names the duplicate ID number.
        assertEquals(0, BusinessDataServiceHelper.load("hom_onbrdinfo", "id", new QFilter[0]).length);
        assertEquals("您填写的\"证件号码\"与在职人员存在数据重复，请仔细核对", lastMessage(body));
    }

    @Test
    public void choosingAPositionFillsItsJobFields() {
        // A job system, a job, two levels of one level system and one grade are made; P5 is both
        // the low and the high level, so the bill gets P5 rather than P6.
        DynamicObject jobScm = save(baseData("hbjm_jobscmhr", null, "JS01", "职位体系"));
        DynamicObject job = save(baseData("hbjm_jobhr", null, "J-JAVA", "Java 开发", "jobscm", jobScm));
        DynamicObject levelScm = save(baseData("hbjm_joblevelscmhr", null, "JL01", "职级体系"));
        DynamicObject level = save(baseData("hbjm_joblevelhr", null, "P5", "P5", "joblevelscm", levelScm,
            "joblevelseq", 5));
        save(baseData("hbjm_joblevelhr", null, "P6", "P6", "joblevelscm", levelScm, "joblevelseq", 6));
        DynamicObject gradeScm = save(baseData("hbjm_jobgradescmhr", null, "JG01", "职等体系"));
        DynamicObject grade = save(baseData("hbjm_jobgradehr", null, "G3", "G3", "jobgradescm", gradeScm));
        // Each pair is a position field and its value; the position is saved again before the bill
        // is opened.
        for (Object[] value : new Object[][] {{"orgdesignbu", adminOrg}, {"jobscm", jobScm}, {"job", job},
            {"lowjoblevel", level}, {"highjoblevel", level}, {"highjobgrade", grade}}) {
            position.set((String) value[0], value[1]);
        }
        save(position);

        // Choosing the position in fillIn fills the bill's job-system org, job system, job, level,
        // grade, and the level and grade systems.
        DynamicObject bill = fillIn(FormHost.child(openNewBill(), "hom_onbrdinfo")).getModel().getDataEntity();
        assertEquals(adminOrg.getPkValue(), bill.getLong("ajobscmorg.id"));
        assertEquals(jobScm.getPkValue(), bill.getLong("ajobscm.id"));
        assertEquals(job.getPkValue(), bill.getLong("ajob.id"));
        assertEquals(level.getPkValue(), bill.getLong("ajoblevel.id"));
        assertEquals(levelScm.getPkValue(), bill.getLong("joblevelscm.id"));
        assertEquals(grade.getPkValue(), bill.getLong("ajobgrade.id"));
        assertEquals(gradeScm.getPkValue(), bill.getLong("jobgradescm.id"));
    }

    /** The hom app's blacklist check on with the check of that key, and the candidate's ID card on the blacklist. */
    private long blacklist(String checkKey) {
        // Turns on both the general blacklist switch and the given check key.
        appParam(0L, "enableblacklistvalid");
        appParam(0L, checkKey);
        // Returns the blacklist row id, which the warning test sends back as blackListId.
        return save("hrpi_blacklist", "name", "李明", "cardtype", 1010L, "cardnumber", ID_CARD, "toreason", "违纪")
            .getLong("id");
    }

    private static FormView openNewBill() {
        // Every test starts from this handling page in ADDNEW status and then fills its embedded
        // hom_onbrdinfo.
        return openHandleBody(OperationStatus.ADDNEW, "0", "0");
    }

    /**
     * Sets name and ID for the blacklist and person checks, and org, admin org and position in
     * that order, since the job fields depend on the position.
     */
    private FormView fillIn(FormView bill) {
        bill.getModel().setValue("name", "李明");
        bill.getModel().setValue("phone", "13912345678");
        bill.getModel().setValue("certificatenumber", ID_CARD);
        bill.getModel().setValue("org", org);
        bill.getModel().setValue("aadminorg", adminOrg.getPkValue());
        bill.getModel().setValue("aposition", position.getPkValue());
        bill.getModel().setValue("effectdatebak", date("2025-09-01"));
        return bill;
    }
}
