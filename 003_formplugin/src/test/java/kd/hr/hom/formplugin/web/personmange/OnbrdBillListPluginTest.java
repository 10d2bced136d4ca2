/*
 * Tests the onboarding handling page reached from the list of bills waiting to start
 * (hom_personwaitstart). openFromList clicks the name link of the bill and returns the child form
 * hom_persononbrdhandlebody. Tests then invoke startupflow or breakup on that page. setUp saves
 * one complete hom_onbrdinfo bill, with every reference field pointing at base data saved through
 * baseData. Tests change or clear fields on that bill and save it before opening the page. Results
 * are read from the reloaded bill, the wf_processinstance rows and the client actions the view
 * queued. tearDown restores the DataStore snapshot taken first in setUp.
 */
package kd.hr.hom.formplugin.web.personmange;

import static kd.hr.hom.formplugin.HomTestData.baseData;
import static kd.hr.hom.formplugin.HomTestData.date;
import static kd.hr.hom.formplugin.HomTestData.last;
import static kd.hr.hom.formplugin.HomTestData.lastMessage;
import static kd.hr.hom.formplugin.HomTestData.lastShown;
import static kd.hr.hom.formplugin.HomTestData.position;
import static kd.hr.hom.formplugin.HomTestData.reload;
import static kd.hr.hom.formplugin.HomTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.ViewMessage;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hom.common.enums.OnbrdStatusEnum;

/**
 * From the onboarding list a bill's handling page is opened, where onboarding is started or broken up.
 */
public class OnbrdBillListPluginTest {

    private Object snapshot;
    /**
     * The bill saved in setUp; tests may change it and save it again before opening the list.
     */
    private DynamicObject bill;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        // The credential type is saved with id 1010, the id the bill's certificatetype field
        // holds.
        save(baseData("hbss_credentialstype", 1010L, "1010", "中国居民身份证"));
        DynamicObject position = position();
        // The bill's admin org is the position's own admin org, and its org field is that admin
        // org's org, so position, department and organisation agree.
        DynamicObject adminOrg = position.getDynamicObject("adminorg");
        // One workplace serves as both base and contract location; clearing baselocation is one of
        // the missing start fields in billWithoutItsStartFieldsDoesNotStart.
        DynamicObject workplace = save(baseData("hbss_workplace", null, "SZ", "深圳"));
        bill = save("hom_onbrdinfo", "billno", "RZ-00001", "viewtype", "1", "name", "李明", "phone", "13912345678",
            "candidate", save(baseData("hcf_candidate", null, "000001", "李明")), "candidatenumber", "000001",
            "certificatetype", 1010L, "certificatenumber", "440305199003071236", "org", adminOrg.get("org"),
            "aadminorg", adminOrg, "aposition", position, "effectdate", date("2025-09-01"),
            "validuntil", date("2025-12-31"), "baselocation", workplace, "contractlocation", workplace,
            "onbrdtype", save(baseData("hbss_onboardtype", 1010L, "1010", "社会招聘")),
            "affaction", save(baseData("hpfs_chgaction", null, "1010_S", "入职")),
            "laborreltype", save(baseData("hbss_laborreltype", null, "1010", "全职")),
            "laborrelstatus", save(baseData("hbss_laborrelstatus", null, "1010", "试用")),
            "postype", save(baseData("hbss_postype", null, "1010", "主任职")),
            "empgroup", save(baseData("hbss_empgroup", 1010L, "1010", "正式员工")));
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    @Test
    public void startsOnboardingFromTheList() {
        // With an activity scheme stored, starting creates a workflow instance;
        // startsNoWorkflowWithoutAnActivityScheme saves none and expects no instance.
        save("hrcs_activityscheme", "number", "HOM01", "name", "入职活动方案");
        FormView body = openFromList();
        body.invokeOperation("startupflow");
        ViewMessage confirm = last(body);
        // The confirmation says the start conditions are met and asks whether to continue starting
        // the onboarding flow.
        assertEquals("已满足启动条件，可启动入职流程，请确认是否继续？", confirm.getText());
        body.answerConfirm(confirm, MessageBoxResult.Yes);

        // The workflow instance is found by businesskey, which holds the bill's primary key as a
        // string.
        DynamicObject process = BusinessDataServiceHelper.loadSingle("wf_processinstance", "entitynumber,operation,status",
            new QFilter[] {new QFilter("businesskey", "=", String.valueOf(bill.getPkValue()))});
        assertEquals("hom_onbrdinfo", process.getString("entitynumber"));
        assertEquals("running", process.getString("status"));
        // The reloaded handling page receives the bill id as the string custom parameter onbrdid.
        assertEquals(String.valueOf(bill.getPkValue()),
            FormHost.child(body, "hom_persononbrdhandlebody").getFormShowParameter().getCustomParam("onbrdid"));
        DynamicObject started = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "hom_onbrdinfo");
        assertEquals(OnbrdStatusEnum.WAIT_ONBRD.getValue(), started.getString("enrollstatus"));
        // A started bill has enrollstatus WAIT_ONBRD, processstatus "1" and a start time.
        assertEquals("1", started.getString("processstatus"));
        assertNotNull(started.getDate("starttime"));
        // the reloaded handling page offers to break up the started onboarding
        assertTrue(FormHost.child(body, "hom_persononbrdhandlebody").getControl("barbreakup").isVisible());
    }

    /** A bill for which no activity scheme matches starts onboarding, but not its workflow. */
    @Test
    public void startsNoWorkflowWithoutAnActivityScheme() {
        FormView body = openFromList();
        body.invokeOperation("startupflow");
        body.answerConfirm(last(body), MessageBoxResult.Yes);

        // processstatus becomes "1" even though no process instance exists.
        assertEquals("1", reload(bill).getString("processstatus"));
        assertEquals(0, BusinessDataServiceHelper.load("wf_processinstance", "id", new QFilter[0]).length);
    }

    /** A re-onboarding bill whose former employee has no current employee record still starts from the list. */
    @Test
    public void startsReonboardingOfAFormerEmployeeWithoutCurrentRecord() {
        // viewtype "2" with againcheckresults "3" and an employee in personfield makes a
        // re-onboarding bill; its confirmation text is a plain "confirm start of onboarding?"
        // instead of the start-conditions text.
        bill.set("viewtype", "2");
        bill.set("againcheckresults", "3");
        bill.set("personfield", save(baseData("hrpi_employee", null, "E001", "李明")));
        save(bill);
        FormView body = openFromList();
        body.invokeOperation("startupflow");
        ViewMessage confirm = last(body);
        assertEquals("是否确认启动入职？", confirm.getText());
        body.answerConfirm(confirm, MessageBoxResult.Yes);

        DynamicObject started = reload(bill);
        assertEquals(OnbrdStatusEnum.WAIT_ONBRD.getValue(), started.getString("enrollstatus"));
        assertEquals("1", started.getString("processstatus"));
    }

    @Test
    public void billWithoutItsStartFieldsDoesNotStart() {
        // Two start fields are cleared; the refusal detail must name both the base work location
        // and the onboarding validity period.
        bill.set("validuntil", null);
        bill.set("baselocation", null);
        save(bill);
        FormView body = openFromList();
        body.invokeOperation("startupflow");

        // This refusal comes as a showMessage client action, not as a view message, so it is read
        // from the action queue.
        Map<String, Object> message = clientAction(body, "showMessage");
        assertEquals("不满足启动条件", message.get("msg"));
        assertTrue(((String) message.get("detail")).contains("常驻工作地"));
        assertTrue(((String) message.get("detail")).contains("入职有效期"));
        assertEquals(0, BusinessDataServiceHelper.load("wf_processinstance", "id", new QFilter[0]).length);
    }

    @Test
    public void breaksUpOnboarding() {
        // enrollstatus "2" is set before breaking up; the first, incomplete attempt must leave it
        // unchanged.
        bill.set("enrollstatus", "2");
        save(bill);
        FormView body = openFromList();
        body.invokeOperation("breakup");
        FormView breakup = FormHost.child(body, "hom_onbrdbreakup");
        DynamicObject type = save(baseData("hom_breakuptype", null, "01", "候选人放弃"));
        DynamicObject reason = save(baseData("hom_breakupreason", null, "0101", "薪资不满意"));
        breakup.getModel().setValue("breakuptype", type.getPkValue());
        // OK without a reason fails validation: the message names the missing break-up reason
        // field.
        breakup.getControl("btnok").click();
        assertEquals("有内容未按要求填写：放弃原因", lastMessage(breakup));
        assertEquals("2", reload(bill).getString("enrollstatus"));

        breakup.getModel().setValue("breakupreason", reason.getPkValue());
        breakup.getModel().setValue("breakupremarks", "另有offer");
        // With type, reason and remarks set, OK closes the form and the bill turns BREAK_UP with
        // those values and a break-up date.
        breakup.getControl("btnok").click();
        assertTrue(breakup.isClosed());
        DynamicObject broken = reload(bill);
        assertEquals(OnbrdStatusEnum.BREAK_UP.getValue(), broken.getString("enrollstatus"));
        assertEquals("候选人放弃", broken.getString("breakuptype.name"));
        assertEquals("薪资不满意", broken.getString("breakupreason.name"));
        assertEquals("另有offer", broken.getString("breakupremarks"));
        assertNotNull(broken.getDate("breakupdate"));
        // The candidate is kept in the talent pool from the break-up on; the page reloads the bill.
        DynamicObject candidate = BusinessDataServiceHelper.loadSingle(bill.getLong("candidate.id"), "hcf_candidate");
        // The candidate's preservestartdate equals the bill's break-up date.
        assertEquals(broken.getDate("breakupdate"), candidate.getDate("preservestartdate"));
        assertEquals("hom_persononbrdhandlebody", lastShown(body).getFormId());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> clientAction(FormView view, String name) {
        for (Object action : view.getService(IClientViewProxy.class).getActionResult()) {
            if (name.equals(((Map<String, Object>) action).get("a"))) {
                return (Map<String, Object>) ((Map<String, Object>) action).get("p");
            }
        }
        return null;
    }

    /**
     * Opens the list in view status and clicks the name hyperlink of row 0 for the bill's primary
     * key. It asserts that the handling page opened as a child form.
     */
    private FormView openFromList() {
        ListView list = (ListView) FormHost.open("hom_personwaitstart", OperationStatus.VIEW);
        list.clickHyperLink("name", 0, bill.getPkValue());
        FormView body = FormHost.child(list, "hom_persononbrdhandlebody");
        assertNotNull(body);
        return body;
    }
}
