/*
 * Tests for the work table's onboarding warning card `hom_onbrdwarningcard`. `setUp` snapshots the
 * data store and saves the "hom" app, one org and one admin org. The helpers then save onboarding
 * bills, activity tasks, invitations and collections. `openCard` opens `hom_apphome`, puts the org
 * and admin-org ids in its page cache, and shows the card. The card builds its counts from that
 * data. The tests check label texts and colour, button visibility, the counts kept in the card's
 * page cache, and that login and submit reminders go only to those not yet reminded.
 */
package kd.hr.hom.formplugin.web.worktable;

import static kd.hr.hom.formplugin.HomTestData.parameter;
import static kd.hr.hom.formplugin.HomTestData.records;
import static kd.hr.hom.formplugin.HomTestData.save;
import static kd.hr.hom.formplugin.HomTestData.show;
import static kd.hr.hom.formplugin.HomTestData.smsTemplate;
import static kd.hr.hom.formplugin.HomTestData.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hom.common.enums.ActivityNumberEnum;

/**
 * The onboarding warning card of the work table counts, in the organisations the work table selected, the
 * waiting new hires with a check-in exception, an overdue check-in, no login after the invitation and no submitted
 * collection, counting only those whose activity task is handed out.
 */
public class WarningOnboardCarPluginTest {

    private static final String CARD = "hom_onbrdwarningcard";

    private Object snapshot;

    /**
     * The org used as `org` and `hrbu` on every bill and invitation, and put in the work table's
     * cache under "hrbuids".
     */
    private DynamicObject org;

    /**
     * The one admin org put in the cache under "adminorgids"; bills under any other admin org are
     * not counted.
     */
    private DynamicObject adminOrg;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        save("bos_devportal_bizapp", "number", "hom");
        org = save("bos_org");
        adminOrg = save("haos_adminorghr");
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    @Test
    public void countsWarningsOfTheSelectedOrganisations() {
        // Four waiting bills: `notAssigned` has check-in task status "1" rather than "2", and
        // `otherOrg` lies outside the selected admin org. Both are left out, so every count reads
        // 1, with `gps` and `overdue` sharing the cases.
        DynamicObject gps = waitingBill(adminOrg, "1");
        DynamicObject overdue = waitingBill(adminOrg, "7");
        DynamicObject notAssigned = waitingBill(adminOrg, "1");
        DynamicObject otherOrg = waitingBill(save("haos_adminorghr"), "1");
        activity(gps, ActivityNumberEnum.CHECKININFO, "2");
        activity(overdue, ActivityNumberEnum.CHECKININFO, "2");
        activity(notAssigned, ActivityNumberEnum.CHECKININFO, "1");
        activity(otherOrg, ActivityNumberEnum.CHECKININFO, "2");
        // invited: gps has not logged in yet, overdue has
        invite(gps, "0");
        invite(overdue, "1");
        activity(gps, ActivityNumberEnum.INDUCTIONINVITATION, "2");
        activity(overdue, ActivityNumberEnum.INDUCTIONINVITATION, "2");
        // collection: overdue has not submitted yet, gps has
        collect(overdue, "10");
        collect(gps, "20");
        activity(overdue, ActivityNumberEnum.INFOCOLLECTION, "2");
        activity(gps, ActivityNumberEnum.INFOCOLLECTION, "2");

        FormView card = openCard();

        assertEquals("1", text(card, "lblinten2"));
        assertEquals("1", text(card, "lblinten3"));
        assertEquals("1", text(card, "lblinten"));
        assertEquals("1", text(card, "lblinten1"));
        assertTrue(((Control) card.getControl("buttonap1")).isVisible());
        // The login and not-submitted counts are also kept as strings in the card's page cache,
        // and the tips dialog receives the latter as `commitNum`.
        assertEquals("1", card.getPageCache().get("loginNum"));
        assertEquals("1", card.getPageCache().get("commitNum"));
    }

    /** With nothing to warn of, the counts are 0 and greyed, and the remind buttons are hidden. */
    @Test
    public void hidesRemindButtonsWithoutWarnings() {
        // A null cause gives a bill with `checkinstatus` "1" and no exception. With its invitation
        // logged in, every count is 0.
        DynamicObject logged = waitingBill(adminOrg, null);
        invite(logged, "1");
        activity(logged, ActivityNumberEnum.INDUCTIONINVITATION, "2");

        FormView card = openCard();

        assertEquals("0", text(card, "lblinten"));
        assertEquals("0", text(card, "lblinten2"));
        // A zero count is drawn in grey "#666666".
        assertEquals("#666666", card.getControlMetadata("lblinten").get("foreColor"));
        assertFalse(((Control) card.getControl("buttonap1")).isVisible());
        assertFalse(((Control) card.getControl("buttonap")).isVisible());
    }

    /** "Remind all" of the not-submitted sends the collect notice only to those not reminded yet. */
    @Test
    public void remindsToSubmitOnlyThoseNotRemindedYet() {
        // Registers the sms template "OBD005" for `hom_onbrdinfo`, used by the collect reminder.
        smsTemplate("OBD005", "信息采集提醒", "hom_onbrdinfo", "{\"smscontent\":\"您好，请尽快提交入职资料\"}");
        DynamicObject reminded = waitingBill(adminOrg, null);
        DynamicObject notReminded = waitingBill(adminOrg, null);
        DynamicObject remindedCollect = collect(reminded, "10");
        // `sendtext` "1" marks the collection as already reminded.
        remindedCollect.set("sendtext", "1");
        save(remindedCollect);
        DynamicObject notRemindedCollect = collect(notReminded, "10");
        activity(reminded, ActivityNumberEnum.INFOCOLLECTION, "2");
        activity(notReminded, ActivityNumberEnum.INFOCOLLECTION, "2");
        FormView card = openCard();
        // The count still includes the reminded bill: both collections have status "10", so it
        // reads 2 whatever the reminder flag.
        assertEquals("2", text(card, "lblinten1"));

        card.invokeOperation("sendtips");
        FormView tips = FormHost.child(card, "hom_wbtips");
        assertEquals("2", tips.getFormShowParameter().getCustomParam("commitNum"));
        Map<String, String> answer = new HashMap<>();
        // Answering `isAll` "No" and closing the tips dialog makes the card send its reminders.
        answer.put("isAll", "No");
        tips.returnDataToParent(answer);
        tips.close();

        assertTrue(texts(card).contains("提醒发送成功"));
        DynamicObject[] sent = records("bos_msg_record");
        // Only one message record exists and the other collection's `sendtext` becomes "1", so
        // only the unreminded bill got the notice.
        assertEquals(1, sent.length);
        assertEquals("1", BusinessDataServiceHelper.loadSingle(notRemindedCollect.getPkValue(), "hom_collect")
            .getString("sendtext"));
    }

    /** "Remind all" of the not logged in, sent twice, reminds each of them once only. */
    @Test
    public void remindsToLogInOnlyThoseNotRemindedYet() {
        // The rule for scene "homsce_loginremind" yields the template number "OBD_LOGIN"
        // registered on the next line.
        save("brm_rule", "scenenumber", "homsce_loginremind", "result", "OBD_LOGIN");
        smsTemplate("OBD_LOGIN", "提醒登录", "hom_onbrdinfo", "{\"smscontent\":\"您好，请登录入职服务平台\"}");
        DynamicObject bill = waitingBill(adminOrg, null);
        invite(bill, "0");
        activity(bill, ActivityNumberEnum.INDUCTIONINVITATION, "2");
        FormView card = openCard();
        // The reminder is run twice; the second round sends nothing, leaving one message record
        // and one `hom_remindinfo` row.
        for (int i = 0; i < 2; i++) {
            card.invokeOperation("logintips");
            FormView tips = FormHost.child(card, "hom_wbtips");
            Map<String, String> answer = new HashMap<>();
            answer.put("isAll", "No");
            tips.returnDataToParent(answer);
            tips.close();
        }

        assertEquals(1, records("bos_msg_record").length);
        assertEquals(1, records("hom_remindinfo").length);
    }

    /** The work table shows the card with its organisations in its page cache; the card builds its counts. */
    private FormView openCard() {
        FormView workTable = FormHost.open("hom_apphome", OperationStatus.VIEW);
        HRPageCache pageCache = new HRPageCache(workTable);
        // Both cache entries hold lists of ids, even with a single org.
        pageCache.put("hrbuids", Arrays.asList(org.getLong("id")));
        pageCache.put("adminorgids", Arrays.asList(adminOrg.getLong("id")));
        FormView card = show(workTable, parameter(CARD, OperationStatus.ADDNEW));
        assertNotNull(card);
        card.getControl("vectorap");
        return card;
    }

    private String text(FormView card, String key) {
        return ((Label) card.getControl(key)).getText();
    }

    private DynamicObject waitingBill(DynamicObject admin, String exceptionCause) {
        // The phone varies by the id the store hands out next: for example, a `newId()` of
        // 123456789 gives 6789 and the phone "13912346789".
        return save("hom_onbrdinfo", "name", "新员工", "phone", "1391234" + (DataStore.newId() % 10000),
            "enrollstatus", "2", "org", org, "hrbu", org, "aadminorg", admin, "affiliateadminorg", admin,
            "checkinstatus", exceptionCause == null ? "1" : "3", "exceptioncause", exceptionCause);
    }

    private void activity(DynamicObject bill, ActivityNumberEnum activity, String taskStatus) {
        // Links the bill to the activity's definition, keyed by the enum's id, and to a new task
        // with the given status. The card counts only tasks with status "2".
        DynamicObject activityDef = save("hrcs_activity", "id", activity.getId());
        DynamicObject task = save("hrcs_activityins", "taskstatus", taskStatus);
        save("hom_activeinfobody", "onbrdid", bill, "activity", activityDef, "activityins", task);
    }

    private void invite(DynamicObject bill, String loginStatus) {
        // An invitation with `sendstatus` "1" and `remindnum` 0. The `loginStatus` value decides
        // whether the bill counts as not logged in.
        save("hom_onbrdinvite", "onbrd", bill, "org", org, "sendstatus", "1", "loginstatus", loginStatus,
            "remindnum", 0);
    }

    private DynamicObject collect(DynamicObject bill, String collectStatus) {
        return save("hom_collect", "onboard", bill, "collectstatus", collectStatus);
    }
}
