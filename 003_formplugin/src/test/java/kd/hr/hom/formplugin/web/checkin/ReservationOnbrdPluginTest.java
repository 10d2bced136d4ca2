/*
 * Drives the waiting list of onboarding bills through reservation, confirmation, cancellation and
 * check-in follow-up. Each test acts as a user on opened forms, then reads back the stored bill
 * and the SMS records. setUp snapshots the data store, seeds one bill with a running check-in
 * task, a default place and the SMS template, and opens the list. tearDown clears the request
 * context and restores the snapshot, so every test starts from the same data. The reserve and
 * openBody helpers repeat the list actions most tests share, and some tests chain them, so a
 * reservation made first decides what the later detail form sees.
 */
package kd.hr.hom.formplugin.web.checkin;

import static kd.hr.hom.formplugin.HomTestData.date;
import static kd.hr.hom.formplugin.HomTestData.last;
import static kd.hr.hom.formplugin.HomTestData.only;
import static kd.hr.hom.formplugin.HomTestData.parameter;
import static kd.hr.hom.formplugin.HomTestData.records;
import static kd.hr.hom.formplugin.HomTestData.reload;
import static kd.hr.hom.formplugin.HomTestData.save;
import static kd.hr.hom.formplugin.HomTestData.show;
import static kd.hr.hom.formplugin.HomTestData.smsTemplate;
import static kd.hr.hom.formplugin.HomTestData.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.ViewMessage;
import kd.bos.mvc.list.ListView;
import kd.hr.hom.common.constant.OnbrdPersonFieldConstants;

/**
 * Reservation of the onboarding date and place from the waiting list (ReservationListOperationPlugin,
 * ReservationOnbrdPlugin), confirming or cancelling a reservation (ReservationBodyInfoPlugin) and following up the
 * check-in (CheckinBodyInfoPlugin), on the PC.
 */
public class ReservationOnbrdPluginTest {

    /**
     * Store state taken before seeding; restoring it in tearDown drops every record a test saved,
     * including the message records counted by records and only.
     */
    private Object snapshot;
    private DynamicObject place;
    /**
     * The bill every test acts on; it starts with enrollstatus "2" and preenrollstatus "1", the
     * values the refusal and cancel tests compare against, and its validuntil bounds the
     * reservation date.
     */
    private DynamicObject onbrd;
    /**
     * Parent of every child form looked up through FormHost.child; success messages of child forms
     * are read from it with last(list).
     */
    private ListView list;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        save("bos_devportal_bizapp", "number", "hom");
        // The template fills its placeholders from the bill's name, effectdate and the name of
        // onbrdtcity, so the expected SMS text is this content with the reserved date and the
        // place name put in.
        smsTemplate("OBD009", "预约入职通知", "hom_onbrdbilltpl", "{\"sms\":{\"title\":\"预约入职\",\"content\":"
            + "\"{hom_onbrdbilltpl.name}您好，请于{hom_onbrdbilltpl.effectdate}到{hom_onbrdbilltpl.onbrdtcity.name}报到。\"}}");
        // Marked as the default address; tests pass its pk as preenonbrdtcity and expect the
        // bill's onbrdtcity to point back to it.
        place = save("hom_placeentry", "number", "SZ01", "name", "深圳南山科技园", "isdefaultaddress", true);
        DynamicObject org = save("bos_org", "number", "HN01", "name", "华南科技有限公司");
        // validuntil is the bound that refusesDateAfterValidUntil crosses; the rejection message
        // quotes this day.
        onbrd = save("hom_onbrdbilltpl", "billno", "RZ-00001", "name", "李明", "phone", "13912345678",
            "enrollstatus", "2", "org", org, "preenrollstatus", "1", "validuntil", date("2025-09-30"));
        // the check-in task of the bill is running: a reserved bill waits for its check-in
        DynamicObject task = save("hrcs_activityins", "taskstatus", "2");
        // The link goes through onbrdid, the same key that openBody passes to the detail forms.
        save("hom_activeinfobody", "onbrdid", onbrd, "activity", OnbrdPersonFieldConstants.ACTIVITY_CHECKIN_ID,
            "activityins", task);
        // Opened in VIEW status because the list only selects rows and launches operations.
        list = (ListView) FormHost.open("hom_waitresercheckin", OperationStatus.VIEW);
    }

    @After
    public void tearDown() {
        // Cleared first, so a context switched to another user in
        // confirmIsRefusedWhileAnotherUserEditsTheReservation does not carry into the next test.
        RequestContext.set(null);
        DataStore.restore(snapshot);
    }

    @Test
    public void reservesDateAndPlaceAndNotifiesTheCandidate() {
        FormView reservation = reserve(date("2025-09-01"));

        // A successful save closes the reservation form and reports on the list, not on the closed
        // form.
        assertTrue(reservation.isClosed());
        assertEquals("入职预约成功", last(list).getText());
        DynamicObject bill = reload(onbrd);
        assertEquals("2", bill.getString("preenrollstatus"));
        assertEquals("1", bill.getString("checkinstatus"));
        assertEquals(date("2025-09-01"), bill.getDate("effectdate"));
        assertEquals(place.getPkValue(), bill.getDynamicObject("onbrdtcity").getPkValue());
        // only requires exactly one message record, so a duplicate notification fails here.
        DynamicObject sms = only("bos_msg_record");
        assertEquals("OBD009", sms.getString("templatenumber"));
        // The template content with the name, the reserved date as yyyy-MM-dd and the place name
        // filled in.
        assertEquals("李明您好，请于2025-09-01到深圳南山科技园报到。", sms.getString("content"));
    }

    /** Of two selected bills, the one whose validity ends before the date is left out by the confirm page: it gets no message. */
    @Test
    public void reservesOnlyTheBillsTheConfirmPageKeeps() {
        DynamicObject expired = save("hom_onbrdbilltpl", "billno", "RZ-00002", "name", "周敏", "phone", "13812345678",
            "enrollstatus", "2", "preenrollstatus", "1", "validuntil", date("2025-08-31"));
        // Both rows are selected at once; the expired bill's validuntil is the day before the
        // reservation date, the case the confirm page leaves out.
        list.setSelectedRows(onbrd.getPkValue(), expired.getPkValue());
        list.invokeOperation("btn_reservation");
        FormView reservation = FormHost.child(list, "hom_reservationonbrd");
        reservation.getModel().setValue("preeneffectdate", date("2025-09-01"));
        reservation.getModel().setValue("preenonbrdtcity", place.getPkValue());
        reservation.invokeOperation("save");
        // Here the save leads to a confirm modal, found as a child of the reservation form; its
        // exportdatalist custom parameter holds the rows it lists.
        FormView confirm = FormHost.child(reservation, "hom_orderonbrdmodal");
        for (Object row : (List<?>) confirm.getFormShowParameter().getCustomParam("exportdatalist")) {
            // Every listed row must show the pending enroll status text; the loop does not check
            // how many rows there are.
            assertEquals("待入职", ((Map<?, ?>) row).get("enrollstatus"));
        }
        // The modal returns result ok to the reservation form and then closes, which lets the
        // reservation go ahead for the rows it kept.
        HashMap<String, String> answer = new HashMap<>();
        answer.put("result", "ok");
        confirm.returnDataToParent(answer);
        confirm.close();

        // Only the bill inside its validity moves to "2"; the expired one keeps "1", and a single
        // SMS exists.
        assertEquals("2", reload(onbrd).getString("preenrollstatus"));
        assertEquals("1", reload(expired).getString("preenrollstatus"));
        assertEquals("李明您好，请于2025-09-01到深圳南山科技园报到。", only("bos_msg_record").getString("content"));
    }

    @Test
    public void refusesDateAfterValidUntil() {
        // A date after validuntil.
        FormView reservation = reserve(date("2025-10-08"));

        assertTrue(texts(reservation).contains("入职有效期为2025-09-30，入职日期需在有效期内"));
        // The form stays open so the date can be corrected; nothing is written and no SMS is
        // recorded.
        assertTrue(!reservation.isClosed());
        assertEquals("1", reload(onbrd).getString("preenrollstatus"));
        assertEquals(0, records("bos_msg_record").length);
    }

    @Test
    public void refusesBillAlreadyOnboarded() {
        // enrollstatus "3" is one of the states the refusal message names; saving before the click
        // makes the list operation read the changed value from the store.
        onbrd.set("enrollstatus", "3");
        save(onbrd);
        list.setSelectedRows(onbrd.getPkValue());
        list.invokeOperation("btn_reservation");

        assertEquals("单据已终止入职或已入职，请重新刷新页面", last(list).getText());
        // The check runs before any child form opens, so getShownForms stays empty.
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    public void confirmsPendingReservation() {
        // preenrollstatus "3" is the pending state that reservation_confirm acts on; confirming
        // sets "2" and checkinstatus "1" and sends OBD009, as a direct reservation does.
        onbrd.set("preenrollstatus", "3");
        save(onbrd);
        FormView body = openBody("hom_reservationbody");
        body.invokeOperation("reservation_confirm");

        assertEquals("确认预约操作成功！", last(list).getText());
        assertEquals("2", reload(onbrd).getString("preenrollstatus"));
        assertEquals("1", reload(onbrd).getString("checkinstatus"));
        assertEquals("OBD009", only("bos_msg_record").getString("templatenumber"));
    }

    /** While another user is modifying the bill's reservation info, confirming the reservation leaves the bill as it is. */
    @Test
    public void confirmIsRefusedWhileAnotherUserEditsTheReservation() {
        onbrd.set("preenrollstatus", "3");
        save(onbrd);
        // A copy of the current context with user id "2" makes the modify action run as another
        // user.
        RequestContext other = RequestContext.get().copy();
        other.setUserId("2");
        RequestContext.set(other);
        // The modify is started as that user and never finished, so the bill is still being edited
        // when the other user tries to confirm.
        openBody("hom_reservationbody").invokeOperation("btn_reservationinfomodify");
        // Later actions no longer run under the other user's context.
        RequestContext.set(null);

        FormView body = openBody("hom_reservationbody");
        body.invokeOperation("reservation_confirm");

        // The refused confirm leaves status "3", sends nothing and keeps the detail form open.
        assertEquals("3", reload(onbrd).getString("preenrollstatus"));
        assertEquals(0, records("bos_msg_record").length);
        assertFalse(body.isClosed());
    }

    @Test
    public void cancelsReservationAfterConfirmation() {
        // A full reservation first, so the cancel has a date, a place and status "2" to clear.
        reserve(date("2025-09-01"));
        FormView body = openBody("hom_reservationbody");
        body.invokeOperation("reservation_cancel");
        // Cancel asks first; answering Yes to the last message on the detail form carries it out,
        // returning the bill to "1" with effectdate and onbrdtcity emptied.
        body.answerConfirm(last(body), MessageBoxResult.Yes);

        DynamicObject bill = reload(onbrd);
        assertEquals("1", bill.getString("preenrollstatus"));
        assertNull(bill.getDate("effectdate"));
        assertNull(bill.get("onbrdtcity"));
    }

    @Test
    public void checkinConfirmationIsRefusedByTheLicence() {
        // setUp seeds no licence, and confirming the check-in is expected to stop at an error
        // message on the check-in form.
        FormView checkin = openBody("hom_onbrdcheckinbody");
        checkin.invokeOperation("btn_confirmcheckin");

        assertEquals(ViewMessage.Kind.ERROR, last(checkin).getKind());
        assertEquals("许可数量不足，请联系管理员。", last(checkin).getText());
        // The single confirm form never opens, and enrollstatus stays at the seeded "2".
        assertNull(FormHost.child(checkin, "hom_onbrdconfirmsingle"));
        assertEquals("2", reload(onbrd).getString("enrollstatus"));
    }

    @Test
    public void overdueCheckinResetsTheReservation() {
        reserve(date("2025-09-01"));
        FormView checkin = openBody("hom_onbrdcheckinbody");
        // Marks the reserved candidate as not checked in once Yes is answered.
        checkin.invokeOperation("btn_checkinoverdue");
        checkin.answerConfirm(last(checkin), MessageBoxResult.Yes);

        assertEquals("确认未报到成功，预约状态已重置为待预约", last(list).getText());
        DynamicObject bill = reload(onbrd);
        assertEquals("1", bill.getString("preenrollstatus"));
        assertNull(bill.getDate("preeneffectdate"));
        // One missed check-in gives nocheckintimes 1, along with status "1" and an empty
        // preeneffectdate.
        assertEquals(1, bill.getInt("nocheckintimes"));
    }

    /** The user selects the bill in the waiting list, reserves it for that date at the place and saves. */
    private FormView reserve(Date preEffectDate) {
        list.setSelectedRows(onbrd.getPkValue());
        list.invokeOperation("btn_reservation");
        // The reservation form is the list's child, opened by btn_reservation for the selected
        // bill.
        FormView reservation = FormHost.child(list, "hom_reservationonbrd");
        reservation.getModel().setValue("preeneffectdate", preEffectDate);
        reservation.getModel().setValue("preenonbrdtcity", place.getPkValue());
        // The save result is not checked here; callers check whether the form closed, its messages
        // or a confirm child themselves.
        reservation.invokeOperation("save");
        return reservation;
    }

    /** The reservation or check-in detail of the bill, opened from the list. */
    private FormView openBody(String formId) {
        // ADDNEW status with onbrdid as the parameter; the form is shown from the list, and the
        // confirm test reads its success message from the list.
        return show(list, parameter(formId, OperationStatus.ADDNEW, "onbrdid", onbrd.getPkValue()));
    }
}
