package kd.hr.hom.formplugin.mobile.onbrd.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.ViewMessage;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hom.common.enums.ActivityNumberEnum;

/**
 * J19: the new hire's mobile home page shows each onboarding item (reservation, collection, acceptance, check-in)
 * with the state of its activity task and of the new hire's data, and the check-in guide of the invitation.
 */
public class HomePageMobilePluginTest {

    private Object snapshot;

    private DynamicObject bill;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        bill = BusinessDataServiceHelper.newDynamicObject("hom_onbrdinfo");
        bill.set("name", "李明");
        bill.set("enrollstatus", "2");
        bill.set("preenrollstatus", "1");
        bill.set("checkinstatus", "1");
        save(bill);
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    @Test
    public void showsItemsByTheirActivityAndData() {
        DynamicObject overview = BusinessDataServiceHelper.newDynamicObject("hom_activityoverview");
        overview.set("onbrd", bill);
        DynamicObjectCollection entries = overview.getDynamicObjectCollection("entryentity");
        entry(entries, ActivityNumberEnum.APPOINTMENT, "2");
        entry(entries, ActivityNumberEnum.INFOCOLLECTION, "3");
        entry(entries, ActivityNumberEnum.DATAACCEPTANCE, null);
        entry(entries, ActivityNumberEnum.CHECKININFO, "0");
        save(overview);
        DynamicObject collect = BusinessDataServiceHelper.newDynamicObject("hom_collect");
        collect.set("onboard", bill);
        collect.set("collectstatus", "10");
        save(collect);
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("hom_guidscheme");
        guide(scheme.getDynamicObjectCollection("entryentity"), "签到", "到前台签到");
        guide(scheme.getDynamicObjectCollection("entryentity"), "领取工牌", "到行政部领取工牌");
        save(scheme);
        DynamicObject invite = BusinessDataServiceHelper.newDynamicObject("hom_onbrdinvite");
        invite.set("onbrd", bill);
        invite.set("guidetpl", scheme);
        save(invite);

        FormView home = openHomePage();

        assertTrue(visible(home, "click_appoint_flex"));
        assertEquals("待预约", labelText(home, "appointlabel"));
        assertEquals("您还没有预约，尽快预约哦", ((Label) home.getControl("appointremark")).getText());
        assertTrue(visible(home, "click_info_flex"));
        assertEquals("待提交", labelText(home, "infolabel"));
        assertEquals("尽快录入采集信息哟", ((Label) home.getControl("inforemark")).getText());
        // acceptance has no task yet and check-in's task has not started
        assertEquals("尚未开始", labelText(home, "dataacceptlabel"));
        assertEquals("0", home.getModel().getValue("dataacceptallot"));
        assertEquals("尚未开始", labelText(home, "checkinlabel"));
        // the guide of the invitation: one page per step in the check-in panel
        assertTrue(visible(home, "guideflexpanelap"));
        List<Object> steps = home.getShownForms().stream().filter(form -> "hom_homecheckin".equals(form.getFormId()))
            .map(form -> form.getCustomParam("checkinname")).collect(Collectors.toList());
        assertEquals(2, steps.size());
        assertEquals("签到", steps.get(0));
    }

    /** Before any activity starts every item is "not started", and clicking one tells to finish the earlier ones. */
    @Test
    public void refusesItemsNotStarted() {
        FormView home = openHomePage();

        assertFalse(visible(home, "click_info_flex"));
        assertFalse(visible(home, "guideflexpanelap"));
        assertEquals("尚未开始", labelText(home, "appointlabel"));
        home.invokeOperation("click_dataaccept");
        home.invokeOperation("click_checkin");

        List<String> tips = home.getMessages().stream().map(ViewMessage::getText).collect(Collectors.toList());
        assertTrue(tips.contains("资料验收事项暂未开始，请先完成前序事项"));
        assertTrue(tips.contains("自助报到事项暂未开始，请先完成前序事项"));
        assertTrue(home.getShownForms().isEmpty());
    }

    private FormView openHomePage() {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("hom_homepage");
        parameter.setCustomParam("onbrdid", bill.getLong("id"));
        return FormHost.open(parameter);
    }

    private static boolean visible(FormView view, String key) {
        return ((Control) view.getControl(key)).isVisible();
    }

    private static String labelText(FormView view, String key) {
        return String.valueOf(view.getControlMetadata(key).get("text"));
    }

    private static void entry(DynamicObjectCollection entries, ActivityNumberEnum activity, String taskStatus) {
        DynamicObject activityDef = BusinessDataServiceHelper.newDynamicObject("hrcs_activity");
        activityDef.set("id", activity.getId());
        save(activityDef);
        DynamicObject row = entries.addNew();
        row.set("activity", activityDef);
        if (taskStatus != null) {
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("hrcs_activityins");
            task.set("taskstatus", taskStatus);
            row.set("activityins", save(task));
        }
    }

    private static void guide(DynamicObjectCollection entries, String title, String description) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("hom_guideconfig");
        config.set("abstracttitle", title);
        config.set("simplename", description);
        config.set("selectabstractpicture", "/hom/guide.png");
        entries.addNew().set("guideconfig", save(config));
    }

    private static DynamicObject save(DynamicObject data) {
        SaveServiceHelper.save(new DynamicObject[] {data});
        return data;
    }
}
