package kd.hr.hom.formplugin.web.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.ViewMessage;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hom.common.constant.OnbrdPersonFieldConstants;

/**
 * J07: reservation of the onboarding date and place from the waiting list (ReservationListOperationPlugin,
 * ReservationOnbrdPlugin), confirming or cancelling a reservation (ReservationBodyInfoPlugin) and following up the
 * check-in (CheckinBodyInfoPlugin), on the PC.
 */
public class ReservationOnbrdPluginTest {

    private Object snapshot;
    private DynamicObject place;
    private DynamicObject onbrd;
    private ListView list;

    @Before
    public void setUp() throws ParseException {
        snapshot = DataStore.snapshot();
        save("bos_devportal_bizapp", "number", "hom");
        save("msg_template", "number", "OBD009", "name", "预约入职通知", "msgchannel", "sms",
            "msgentity", new DynamicObject(new DynamicObjectType("bos_entityobject"), "hom_onbrdbilltpl"),
            "msgtemplate", "{\"sms\":{\"title\":\"预约入职\",\"content\":\"{hom_onbrdbilltpl.name}您好，请于"
                + "{hom_onbrdbilltpl.effectdate}到{hom_onbrdbilltpl.onbrdtcity.name}报到。\"}}");
        place = save("hom_placeentry", "number", "SZ01", "name", "深圳南山科技园", "isdefaultaddress", true);
        DynamicObject org = save("bos_org", "number", "HN01", "name", "华南科技有限公司");
        onbrd = save("hom_onbrdbilltpl", "billno", "RZ-00001", "name", "李明", "phone", "13912345678",
            "enrollstatus", "2", "org", org, "preenrollstatus", "1", "validuntil", date("2025-09-30"));
        // the check-in task of the bill is running: a reserved bill waits for its check-in
        DynamicObject task = save("hrcs_activityins", "taskstatus", "2");
        save("hom_activeinfobody", "onbrdid", onbrd, "activity", OnbrdPersonFieldConstants.ACTIVITY_CHECKIN_ID,
            "activityins", task);
        list = (ListView) FormHost.open("hom_waitresercheckin", OperationStatus.VIEW);
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    @Test
    public void reservesDateAndPlaceAndNotifiesTheCandidate() throws ParseException {
        FormView reservation = reserve(date("2025-09-01"));

        assertTrue(reservation.isClosed());
        assertEquals("入职预约成功", last(list).getText());
        DynamicObject bill = reload();
        assertEquals("2", bill.getString("preenrollstatus"));
        assertEquals("1", bill.getString("checkinstatus"));
        assertEquals(date("2025-09-01"), bill.getDate("effectdate"));
        assertEquals(place.getPkValue(), bill.getDynamicObject("onbrdtcity").getPkValue());
        DynamicObject sms = only("bos_msg_record");
        assertEquals("OBD009", sms.getString("templatenumber"));
        assertEquals("李明您好，请于2025-09-01到深圳南山科技园报到。", sms.getString("content"));
    }

    @Test
    public void refusesDateAfterValidUntil() throws ParseException {
        FormView reservation = reserve(date("2025-10-08"));

        assertTrue(shown(reservation, "入职有效期为2025-09-30，入职日期需在有效期内"));
        assertTrue(!reservation.isClosed());
        assertEquals("1", reload().getString("preenrollstatus"));
        assertEquals(0, records("bos_msg_record").length);
    }

    @Test
    public void refusesBillAlreadyOnboarded() {
        onbrd.set("enrollstatus", "3");
        SaveServiceHelper.save(new DynamicObject[] {onbrd});
        list.setSelectedRows(onbrd.getPkValue());
        list.invokeOperation("btn_reservation");

        assertEquals("单据已终止入职或已入职，请重新刷新页面", last(list).getText());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    public void confirmsPendingReservation() {
        onbrd.set("preenrollstatus", "3");
        SaveServiceHelper.save(new DynamicObject[] {onbrd});
        FormView body = openBody("hom_reservationbody");
        body.invokeOperation("reservation_confirm");

        assertEquals("确认预约操作成功！", last(list).getText());
        assertEquals("2", reload().getString("preenrollstatus"));
        assertEquals("1", reload().getString("checkinstatus"));
        assertEquals("OBD009", only("bos_msg_record").getString("templatenumber"));
    }

    @Test
    public void cancelsReservationAfterConfirmation() throws ParseException {
        reserve(date("2025-09-01"));
        FormView body = openBody("hom_reservationbody");
        body.invokeOperation("reservation_cancel");
        body.answerConfirm(last(body), MessageBoxResult.Yes);

        DynamicObject bill = reload();
        assertEquals("1", bill.getString("preenrollstatus"));
        assertNull(bill.getDate("effectdate"));
        assertNull(bill.get("onbrdtcity"));
    }

    @Test
    public void checkinConfirmationIsRefusedByTheLicence() {
        FormView checkin = openBody("hom_onbrdcheckinbody");
        checkin.invokeOperation("btn_confirmcheckin");

        assertEquals(ViewMessage.Kind.ERROR, last(checkin).getKind());
        assertEquals("许可数量不足，请联系管理员。", last(checkin).getText());
        assertNull(FormHost.child(checkin, "hom_onbrdconfirmsingle"));
        assertEquals("2", reload().getString("enrollstatus"));
    }

    @Test
    public void overdueCheckinResetsTheReservation() throws ParseException {
        reserve(date("2025-09-01"));
        FormView checkin = openBody("hom_onbrdcheckinbody");
        checkin.invokeOperation("btn_checkinoverdue");
        checkin.answerConfirm(last(checkin), MessageBoxResult.Yes);

        assertEquals("确认未报到成功，预约状态已重置为待预约", last(list).getText());
        DynamicObject bill = reload();
        assertEquals("1", bill.getString("preenrollstatus"));
        assertNull(bill.getDate("preeneffectdate"));
        assertEquals(1, bill.getInt("nocheckintimes"));
    }

    /** The user selects the bill in the waiting list, reserves it for that date at the place and saves. */
    private FormView reserve(Date preEffectDate) {
        list.setSelectedRows(onbrd.getPkValue());
        list.invokeOperation("btn_reservation");
        FormView reservation = FormHost.child(list, "hom_reservationonbrd");
        reservation.getModel().setValue("preeneffectdate", preEffectDate);
        reservation.getModel().setValue("preenonbrdtcity", place.getPkValue());
        reservation.invokeOperation("save");
        return reservation;
    }

    /** The reservation or check-in detail of the bill, opened from the list. */
    private FormView openBody(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("onbrdid", onbrd.getPkValue());
        list.showForm(parameter);
        return FormHost.child(list, formId);
    }

    private static boolean shown(FormView view, String text) {
        for (ViewMessage message : view.getMessages()) {
            if (text.equals(message.getText())) {
                return true;
            }
        }
        return false;
    }

    private DynamicObject reload() {
        return BusinessDataServiceHelper.loadSingle(onbrd.getPkValue(), "hom_onbrdbilltpl");
    }

    private static ViewMessage last(FormView view) {
        List<ViewMessage> messages = view.getMessages();
        assertTrue("no message shown", !messages.isEmpty());
        return messages.get(messages.size() - 1);
    }

    private static DynamicObject[] records(String entity) {
        return BusinessDataServiceHelper.load(entity, "", null);
    }

    private static DynamicObject only(String entity) {
        DynamicObject[] records = records(entity);
        assertEquals(1, records.length);
        return records[0];
    }

    private static Date date(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    private static DynamicObject save(String entity, Object... values) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            data.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {data});
        return data;
    }
}
