package kd.hr.hom.formplugin.web.worktable;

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
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hom.common.enums.ActivityNumberEnum;

/**
 * J18: the onboarding warning card of the work table counts, in the organisations the work table selected, the
 * waiting new hires with a check-in exception, an overdue check-in, no login after the invitation and no submitted
 * collection, counting only those whose activity task is handed out.
 */
public class WarningOnboardCarPluginTest {

    private static final String CARD = "hom_onbrdwarningcard";

    private Object snapshot;

    private DynamicObject org;

    private DynamicObject adminOrg;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        DynamicObject app = save(BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp"));
        app.set("number", "hom");
        save(app);
        org = save(BusinessDataServiceHelper.newDynamicObject("bos_org"));
        adminOrg = save(BusinessDataServiceHelper.newDynamicObject("haos_adminorghr"));
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    @Test
    public void countsWarningsOfTheSelectedOrganisations() {
        DynamicObject gps = waitingBill(adminOrg, "1");
        DynamicObject overdue = waitingBill(adminOrg, "7");
        DynamicObject notAssigned = waitingBill(adminOrg, "1");
        DynamicObject otherOrg = waitingBill(save(BusinessDataServiceHelper.newDynamicObject("haos_adminorghr")), "1");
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
        assertEquals("1", card.getPageCache().get("loginNum"));
        assertEquals("1", card.getPageCache().get("commitNum"));
    }

    /** With nothing to warn of, the counts are 0 and greyed, and the remind buttons are hidden. */
    @Test
    public void hidesRemindButtonsWithoutWarnings() {
        DynamicObject logged = waitingBill(adminOrg, null);
        invite(logged, "1");
        activity(logged, ActivityNumberEnum.INDUCTIONINVITATION, "2");

        FormView card = openCard();

        assertEquals("0", text(card, "lblinten"));
        assertEquals("0", text(card, "lblinten2"));
        assertEquals("#666666", card.getControlMetadata("lblinten").get("foreColor"));
        assertFalse(((Control) card.getControl("buttonap1")).isVisible());
        assertFalse(((Control) card.getControl("buttonap")).isVisible());
    }

    /** "Remind all" of the not-submitted sends the collect notice only to those not reminded yet. */
    @Test
    public void remindsToSubmitOnlyThoseNotRemindedYet() {
        // the business object of the template: its id is the form number
        DynamicObject entityObject = new DynamicObject(new DynamicObjectType("bos_entityobject"));
        entityObject.set("id", "hom_onbrdinfo");
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("msg_template");
        template.set("number", "OBD005");
        template.set("name", "信息采集提醒");
        template.set("msgchannel", "sms");
        template.set("msgtemplate", "{\"smscontent\":\"您好，请尽快提交入职资料\"}");
        template.set("msgentity", entityObject);
        save(template);
        DynamicObject reminded = waitingBill(adminOrg, null);
        DynamicObject notReminded = waitingBill(adminOrg, null);
        DynamicObject remindedCollect = collect(reminded, "10");
        remindedCollect.set("sendtext", "1");
        save(remindedCollect);
        DynamicObject notRemindedCollect = collect(notReminded, "10");
        activity(reminded, ActivityNumberEnum.INFOCOLLECTION, "2");
        activity(notReminded, ActivityNumberEnum.INFOCOLLECTION, "2");
        FormView card = openCard();
        assertEquals("2", text(card, "lblinten1"));

        card.invokeOperation("sendtips");
        FormView tips = FormHost.child(card, "hom_wbtips");
        assertEquals("2", tips.getFormShowParameter().getCustomParam("commitNum"));
        Map<String, String> answer = new HashMap<>();
        answer.put("isAll", "No");
        tips.returnDataToParent(answer);
        tips.close();

        assertTrue(card.getMessages().stream().anyMatch(message -> "提醒发送成功".equals(message.getText())));
        DynamicObject[] sent = BusinessDataServiceHelper.load("bos_msg_record", "", null);
        assertEquals(1, sent.length);
        assertEquals("1", BusinessDataServiceHelper.loadSingle(notRemindedCollect.getPkValue(), "hom_collect")
            .getString("sendtext"));
    }

    /** The work table shows the card with its organisations in its page cache; the card builds its counts. */
    private FormView openCard() {
        FormView workTable = FormHost.open("hom_apphome", OperationStatus.VIEW);
        HRPageCache pageCache = new HRPageCache(workTable);
        pageCache.put("hrbuids", Arrays.asList(org.getLong("id")));
        pageCache.put("adminorgids", Arrays.asList(adminOrg.getLong("id")));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(CARD);
        workTable.showForm(parameter);
        FormView card = FormHost.child(workTable, CARD);
        assertNotNull(card);
        card.getControl("vectorap");
        return card;
    }

    private String text(FormView card, String key) {
        return ((Label) card.getControl(key)).getText();
    }

    private DynamicObject waitingBill(DynamicObject admin, String exceptionCause) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("hom_onbrdinfo");
        bill.set("name", "新员工");
        bill.set("phone", "1391234" + (DataStore.newId() % 10000));
        bill.set("enrollstatus", "2");
        bill.set("org", org);
        bill.set("hrbu", org);
        bill.set("aadminorg", admin);
        bill.set("affiliateadminorg", admin);
        bill.set("checkinstatus", exceptionCause == null ? "1" : "3");
        bill.set("exceptioncause", exceptionCause);
        return save(bill);
    }

    private void activity(DynamicObject bill, ActivityNumberEnum activity, String taskStatus) {
        DynamicObject activityDef = BusinessDataServiceHelper.newDynamicObject("hrcs_activity");
        activityDef.set("id", activity.getId());
        save(activityDef);
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("hrcs_activityins");
        task.set("taskstatus", taskStatus);
        save(task);
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("hom_activeinfobody");
        row.set("onbrdid", bill);
        row.set("activity", activityDef);
        row.set("activityins", task);
        save(row);
    }

    private void invite(DynamicObject bill, String loginStatus) {
        DynamicObject invite = BusinessDataServiceHelper.newDynamicObject("hom_onbrdinvite");
        invite.set("onbrd", bill);
        invite.set("org", org);
        invite.set("sendstatus", "1");
        invite.set("loginstatus", loginStatus);
        invite.set("remindnum", 0);
        save(invite);
    }

    private DynamicObject collect(DynamicObject bill, String collectStatus) {
        DynamicObject collect = BusinessDataServiceHelper.newDynamicObject("hom_collect");
        collect.set("onboard", bill);
        collect.set("collectstatus", collectStatus);
        return save(collect);
    }

    private static DynamicObject save(DynamicObject data) {
        SaveServiceHelper.save(new DynamicObject[] {data});
        return data;
    }
}
