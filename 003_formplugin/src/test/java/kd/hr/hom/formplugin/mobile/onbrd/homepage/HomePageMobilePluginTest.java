/*
 * Tests the new hire's mobile home page, which shows each onboarding item with a label drawn from
 * its activity task and the hire's data, plus the check-in guide. setUp saves one hom_onbrdinfo
 * bill, and each test builds around it only what it needs: activity overview rows, a collect
 * record, a guide scheme and an invitation. openHomePage passes the bill's id as onbrdid. The
 * tests read the page through control visibility, label text kept in control metadata, messages,
 * and the child forms it shows. The DataStore snapshot taken in setUp is restored after each test.
 */
package kd.hr.hom.formplugin.mobile.onbrd.homepage;

import static kd.hr.hom.formplugin.HomTestData.newObject;
import static kd.hr.hom.formplugin.HomTestData.save;
import static kd.hr.hom.formplugin.HomTestData.texts;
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
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.hr.hom.common.enums.ActivityNumberEnum;

/**
 * The new hire's mobile home page shows each onboarding item (reservation, collection, acceptance, check-in)
 * with the state of its activity task and of the new hire's data, and the check-in guide of the invitation.
 */
public class HomePageMobilePluginTest {

    private Object snapshot;

    /**
     * The onboarding bill every test opens the home page for; its preenrollstatus "1" drives the
     * reservation label.
     */
    private DynamicObject bill;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        bill = save("hom_onbrdinfo", "name", "李明", "enrollstatus", "2", "preenrollstatus", "1", "checkinstatus", "1");
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    @Test
    public void showsItemsByTheirActivityAndData() {
        // newObject builds the overview without saving it, so its entry rows can be added before
        // save(overview).
        DynamicObject overview = newObject("hom_activityoverview", "onbrd", bill);
        DynamicObjectCollection entries = overview.getDynamicObjectCollection("entryentity");
        // One row per item: a task with status "2" for reservation, "3" for collection, no task
        // for acceptance and a task with "0" for check-in.
        entry(entries, ActivityNumberEnum.APPOINTMENT, "2");
        entry(entries, ActivityNumberEnum.INFOCOLLECTION, "3");
        entry(entries, ActivityNumberEnum.DATAACCEPTANCE, null);
        entry(entries, ActivityNumberEnum.CHECKININFO, "0");
        save(overview);
        // A collect record with collectstatus "10" for the bill gives the collection item its
        // waiting-to-submit label and remark.
        save("hom_collect", "onboard", bill, "collectstatus", "10");
        DynamicObject scheme = newObject("hom_guidscheme");
        guide(scheme.getDynamicObjectCollection("entryentity"), "签到", "到前台签到");
        guide(scheme.getDynamicObjectCollection("entryentity"), "领取工牌", "到行政部领取工牌");
        save(scheme);
        // The invitation ties the bill to the two-step guide scheme, so the page is expected to
        // show one check-in form per step, in order.
        save("hom_onbrdinvite", "onbrd", bill, "guidetpl", scheme);

        FormView home = openHomePage();

        assertTrue(visible(home, "click_appoint_flex"));
        assertEquals("待预约", labelText(home, "appointlabel"));
        assertEquals("您还没有预约，尽快预约哦", ((Label) home.getControl("appointremark")).getText());
        assertTrue(visible(home, "click_info_flex"));
        assertEquals("待提交", labelText(home, "infolabel"));
        assertEquals("尽快录入采集信息哟", ((Label) home.getControl("inforemark")).getText());
        // acceptance has no task yet and check-in's task has not started
        assertEquals("尚未开始", labelText(home, "dataacceptlabel"));
        // The allotment value of an item that has not started stays "0".
        assertEquals("0", home.getModel().getValue("dataacceptallot"));
        assertEquals("尚未开始", labelText(home, "checkinlabel"));
        // the guide of the invitation: one page per step in the check-in panel
        assertTrue(visible(home, "guideflexpanelap"));
        // Each guide step is a shown hom_homecheckin form whose step title arrives as the
        // checkinname custom parameter.
        List<Object> steps = home.getShownForms().stream().filter(form -> "hom_homecheckin".equals(form.getFormId()))
            .map(form -> form.getCustomParam("checkinname")).collect(Collectors.toList());
        assertEquals(2, steps.size());
        assertEquals("签到", steps.get(0));
    }

    /** Before any activity starts every item is "not started", and clicking one tells to finish the earlier ones. */
    @Test
    public void refusesItemsNotStarted() {
        // No overview rows exist here, so every item is in its not-started state.
        FormView home = openHomePage();

        assertFalse(visible(home, "click_info_flex"));
        assertFalse(visible(home, "guideflexpanelap"));
        assertEquals("尚未开始", labelText(home, "appointlabel"));
        // Clicking the acceptance and check-in items posts a tip for each and opens no form.
        home.invokeOperation("click_dataaccept");
        home.invokeOperation("click_checkin");

        List<String> tips = texts(home);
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
        // The control is cast to Control to read its visibility.
        return ((Control) view.getControl(key)).isVisible();
    }

    private static String labelText(FormView view, String key) {
        // Reads the text from the control's metadata rather than from a Label, so a missing entry
        // comes back as the string "null".
        return String.valueOf(view.getControlMetadata(key).get("text"));
    }

    /**
     * Adds an overview row for an activity, saving an hrcs_activity under the enum's id so the row
     * points to that fixed activity.
     */
    private static void entry(DynamicObjectCollection entries, ActivityNumberEnum activity, String taskStatus) {
        DynamicObject row = entries.addNew();
        row.set("activity", save("hrcs_activity", "id", activity.getId()));
        // A null status leaves activityins unset, which is the case of an activity that has no
        // task yet.
        if (taskStatus != null) {
            row.set("activityins", save("hrcs_activityins", "taskstatus", taskStatus));
        }
    }

    /**
     * Each guide step is saved as its own hom_guideconfig with a title, a description and a
     * picture path, then referenced from a new scheme row.
     */
    private static void guide(DynamicObjectCollection entries, String title, String description) {
        entries.addNew().set("guideconfig", save("hom_guideconfig", "abstracttitle", title, "simplename", description,
            "selectabstractpicture", "/hom/guide.png"));
    }
}
