/*
 * Tests the mobile page where a new hire reserves an onboarding date and place. Each test starts
 * from the DataStore snapshot taken in setUp and ends by restoring it, so records saved in one
 * test never reach another. setUp saves an SMS template, a city with a default place, an org and a
 * waiting onboarding bill, then opens the mobile home page for that bill. openReservation shows
 * the reservation form as a child of that home page, so the success message after a confirm lands
 * on home while refusals stay on the reservation page. Every date is built by day, so it compares
 * equal to stored dates.
 */
package kd.hr.hom.formplugin.mobile.onbrd;

import static kd.hr.hom.formplugin.HomTestData.appParam;
import static kd.hr.hom.formplugin.HomTestData.last;
import static kd.hr.hom.formplugin.HomTestData.records;
import static kd.hr.hom.formplugin.HomTestData.reload;
import static kd.hr.hom.formplugin.HomTestData.save;
import static kd.hr.hom.formplugin.HomTestData.smsTemplate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The new hire reserves the onboarding date and place on the mobile (ReservationMobilePlugin).
 */
public class ReservationMobilePluginTest {

    /**
     * Opaque token from DataStore.snapshot, handed back to DataStore.restore after each test.
     */
    private Object snapshot;
    private DynamicObject org;
    private DynamicObject place;
    /**
     * The bill that every test reserves on; reload rereads it to see what confirm or cancel
     * stored.
     */
    private DynamicObject onbrd;
    /**
     * Parent view of each reservation page, and where the success message after a confirm is read.
     */
    private FormView home;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        // The placeholders are filled from the bill's name, effectdate and onbrdtcity name, so
        // with day(7) and the default place the first test expects one rendered sentence with the
        // date as yyyy-MM-dd.
        smsTemplate("OBD009", "预约入职通知", "hom_onbrdbilltpl", "{\"sms\":{\"title\":\"预约入职\",\"content\":"
            + "\"{hom_onbrdbilltpl.name}您好，请于{hom_onbrdbilltpl.effectdate}到{hom_onbrdbilltpl.onbrdtcity.name}报到。\"}}");
        DynamicObject shenzhen = save("bd_admindivision", "number", "440300", "name", "深圳市");
        // Marked as the enabled default address of Shenzhen, which the reservation page is
        // expected to preselect.
        place = save("hom_placeentry", "number", "SZ01", "name", "深圳南山科技园", "city", shenzhen,
            "isdefaultaddress", true, "enable", "1");
        // The org is referenced by the bill and is the key that appParam switches HR confirmation
        // on for; the bill below expires 30 days from today, so day(7) falls inside that period
        // and day(40) falls outside it.
        org = save("bos_org", "number", "HN01", "name", "华南科技有限公司");
        // the candidate works in Shenzhen (常驻工作地), whose default onboarding place the page offers
        onbrd = save("hom_onbrdbilltpl", "billno", "RZ-00001", "name", "李明", "phone", "13912345678",
            "enrollstatus", "2", "org", org, "preenrollstatus", "1", "validuntil", day(30),
            "baselocation", shenzhen.getPkValue());
        MobileFormShowParameter homePage = new MobileFormShowParameter();
        homePage.setFormId("hom_homepage");
        // The page finds its bill through the onbrdid custom parameter, the same key
        // openReservation passes.
        homePage.setCustomParam("onbrdid", onbrd.getPkValue());
        home = FormHost.open(homePage);
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    @Test
    public void reservesDateAtTheDefaultPlaceOfTheCity() {
        FormView page = openReservation();
        // A bill with preenrollstatus "1" shows the waiting-to-reserve label.
        assertEquals("待预约", ((Label) page.getControl("lbl_preenrollstatus")).getText());
        assertEquals(place.getPkValue(), ((DynamicObject) page.getModel().getValue("preenonbrdtcity")).getPkValue());
        // Confirm stays disabled until a date is chosen, and the next steps show that setting one
        // enables it.
        assertFalse(page.getControl("btn_confirm").isEnable());

        page.getModel().setValue("preeneffectdate", day(7));
        assertTrue(page.getControl("btn_confirm").isEnable());
        page.invokeOperation("confirm");

        // A successful confirm closes the page, so its message is read from the parent home page.
        assertTrue(page.isClosed());
        assertEquals("入职预约成功", last(home).getText());
        DynamicObject bill = reload(onbrd);
        // preenrollstatus moves from "1" to "2", and the chosen date and place are written onto
        // the bill itself.
        assertEquals("2", bill.getString("preenrollstatus"));
        assertEquals(day(7), bill.getDate("effectdate"));
        assertEquals(place.getPkValue(), bill.getDynamicObject("onbrdtcity").getPkValue());
        // Exactly one SMS record is written from template OBD009, with the date formatted as
        // yyyy-MM-dd.
        DynamicObject[] sms = records("bos_msg_record");
        assertEquals(1, sms.length);
        assertEquals("李明您好，请于" + new SimpleDateFormat("yyyy-MM-dd").format(day(7)) + "到深圳南山科技园报到。",
            sms[0].getString("content"));
    }

    @Test
    public void reservationWaitsForHrWhenTheOrgAsksToConfirm() {
        // With reservationconfirm on for the bill's org, confirm stores status "3" instead of "2"
        // and sends no SMS.
        appParam(org.getPkValue(), "reservationconfirm");
        FormView page = openReservation();
        page.getModel().setValue("preeneffectdate", day(7));
        page.invokeOperation("confirm");

        assertEquals("3", reload(onbrd).getString("preenrollstatus"));
        assertEquals(0, records("bos_msg_record").length);
    }

    @Test
    public void refusesDateAfterValidUntil() {
        FormView page = openReservation();
        // day(40) is ten days after the bill's validuntil of day(30), so confirm is refused.
        page.getModel().setValue("preeneffectdate", day(40));
        page.invokeOperation("confirm");

        // The refusal quotes validuntil as yyyy-MM-dd, the page stays open and the status stays
        // "1".
        assertEquals("入职预约失败，入职有效期为" + new SimpleDateFormat("yyyy-MM-dd").format(day(30))
            + "，入职日期需在有效期内", last(page).getText());
        assertFalse(page.isClosed());
        assertEquals("1", reload(onbrd).getString("preenrollstatus"));
    }

    @Test
    public void refusesWhenOnboardingIsNoLongerWaiting() {
        FormView page = openReservation();
        // enrollstatus changes from "2" to "4" only after the page has opened, so the refusal
        // shows that confirm rechecks the stored bill rather than the data the page loaded.
        onbrd.set("enrollstatus", "4");
        save(onbrd);
        page.getModel().setValue("preeneffectdate", day(7));
        page.invokeOperation("confirm");

        assertEquals("入职状态已变更，无法操作，请联系您的专属HR服务人员", last(page).getText());
        assertEquals("1", reload(onbrd).getString("preenrollstatus"));
    }

    @Test
    public void cancelsReservation() {
        FormView page = openReservation();
        page.getModel().setValue("preeneffectdate", day(7));
        page.invokeOperation("confirm");
        // The first page closed on confirm, so a new page is opened to see the reserved state.
        page = openReservation();
        assertEquals("已预约", ((Label) page.getControl("lbl_preenrollstatus")).getText());

        // Cancelling first asks for confirmation, and only the Yes answer resets the status to "1"
        // and clears the date and place.
        page.invokeOperation("cancel_appoint");
        page.answerConfirm(last(page), MessageBoxResult.Yes);

        DynamicObject bill = reload(onbrd);
        assertEquals("1", bill.getString("preenrollstatus"));
        assertNull(bill.getDate("effectdate"));
        assertNull(bill.get("onbrdtcity"));
    }

    /** When the candidate's bill has been deleted, the reservation page still opens and says it finds no data. */
    @Test
    public void opensWithNoDataMessageWhenTheBillIsGone() {
        // The bill is deleted before the page opens, so the page loads no data, stays open, shows
        // the no-data message and hides confirm.
        DeleteServiceHelper.delete("hom_onbrdbilltpl", new QFilter[] {new QFilter("id", "=", onbrd.getPkValue())});
        FormView page = openReservation();

        assertFalse(page.isClosed());
        assertEquals("找不到数据，请联系管理员", last(page).getText());
        assertFalse(page.getControl("btn_confirm").isVisible());
    }

    /** The home page opens the reservation page of the candidate's bill. */
    private FormView openReservation() {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("hom_mobreservation");
        parameter.setCustomParam("onbrdid", onbrd.getPkValue());
        // Shown through home.showForm so the page is a child of home, which FormHost.child then
        // finds by its form id.
        home.showForm(parameter);
        return FormHost.child(home, "hom_mobreservation");
    }

    /** Midnight of the day so many days from today. */
    private static Date day(int fromToday) {
        // The time fields are zeroed before the days are added, so day(0) is today at 00:00:00.000
        // and day(30) is midnight 30 days on, with month ends rolled over by Calendar.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, fromToday);
        return calendar.getTime();
    }
}
