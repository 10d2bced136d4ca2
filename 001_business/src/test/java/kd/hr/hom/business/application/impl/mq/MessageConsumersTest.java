/*
 * Tests the app's message consumers end to end. Each test saves fixture data, publishes a map to a
 * queue through MQFactory, reads the status (ack or deny) from the host's bos_mq_record, and
 * checks what the consumer changed. Activity events on hom_activity_queue bind an activity
 * instance to the bill's overview row or create an invitation bill, and due-person messages on
 * hom_dueperson_queue mask the configured field of matching bills. A store snapshot is taken
 * before each test and restored after it, so one test's fixtures never reach the next.
 */
package kd.hr.hom.business.application.impl.mq;

import static kd.hr.hom.business.HomTestData.newObject;
import static kd.hr.hom.business.HomTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.privacy.rule.IPrivacyRule;
import kd.hr.hom.common.enums.ActivityNumberEnum;

/**
 * The app's message consumers get their messages as the host's message queue delivers them: workflow
 * activity events bind the activity to the bill, due persons are anonymised.
 */
public class MessageConsumersTest {

    /**
     * Check-in activity id, used both as the saved hrcs_activity id and as the activityId of the
     * default event, so the event and the overview row name the same activity.
     */
    private static final long CHECKIN = ActivityNumberEnum.CHECKININFO.getId();

    /**
     * Fixed instance id, saved on the activity instance and carried in every event; the first test
     * expects it in the bound overview row.
     */
    private static final long INSTANCE = 1901L;

    /**
     * Fixed user id given to the instance's one handler entry.
     */
    private static final long HANDLER = 3001L;

    private Object snapshot;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    /** A check-in activity event binds the instance to the bill's overview (deadline: task creation + sla hours) and opens check-in. */
    @Test
    public void activityEventBindsTheActivity() throws ParseException {
        // The bill stores the org id, and the bound overview row is expected to carry that same
        // org.
        DynamicObject org = save("bos_org", "number", "HN01");
        long billId = save("hom_onbrdinfo", "name", "李明", "billno", "RZ-00001", "org", org.getLong("id"))
            .getLong("id");
        // The overview row and the instance must both exist before publishing; the third test
        // shows that without an overview the event is denied.
        long overviewId = overview(billId);
        activityInstance(billId);

        // An empty eventType is the type the consumer acts on, and the event's sla of 48 is read
        // as hours.
        String messageId = publish("hom_activity_queue", activityEvent(billId, ""));

        assertEquals("ack", status(messageId));
        DynamicObject row = BusinessDataServiceHelper.loadSingle(overviewId, "hom_activityoverview")
            .getDynamicObjectCollection("entryentity").get(0);
        assertEquals(INSTANCE, row.getLong("activityins"));
        // Deadline is the instance's creation time plus 48 hours: created at 09:00 on one day, the
        // deadline is 09:00 two days later.
        assertEquals(time("2025-09-03 09:00:00"), row.getDate("latestdeadline"));
        assertEquals(billId, row.getLong("bindbizbillid"));
        assertEquals(org.getLong("id"), row.getLong("org.id"));
        // Check-in status 1 is set on the onboarding bill itself, not only on the overview.
        assertEquals("1", BusinessDataServiceHelper.loadSingle(billId, "hom_onbrdinfo").getString("checkinstatus"));
    }

    /** An invitation event makes the new hire's invitation bill, bound to the overview, its onbrd the bill. */
    @Test
    public void invitationEventMakesTheInvitationBill() {
        // The invitation activity id replaces the check-in id in both the overview row and the
        // event.
        long invitation = ActivityNumberEnum.INDUCTIONINVITATION.getId();
        // Here the org is passed as the saved object rather than its id; this test does not check
        // the org.
        long billId = save("hom_onbrdinfo", "name", "李明", "billno", "RZ-00001", "org", save("bos_org", "number", "HN01"))
            .getLong("id");
        DynamicObject overview = newObject("hom_activityoverview", "onbrd", billId);
        overview.getDynamicObjectCollection("entryentity").addNew().set("activity",
            save("hrcs_activity", "name", "入职邀约", "id", invitation));
        long overviewId = save(overview).getLong("id");
        // The creation time is the current time, so this test asserts no deadline.
        DynamicObject instance = newObject("hrcs_activityins", "bizbillid", String.valueOf(billId), "id", INSTANCE,
            "activity", invitation, "createtime", new Date());
        instance.getDynamicObjectCollection("handlers").addNew().set("fbasedataid", save("bos_user", "id", HANDLER));
        save(instance);
        Map<String, String> event = activityEvent(billId, "");
        // Only activityId changes; instance, sla and taskSwitch stay as in the default event.
        event.put("activityId", String.valueOf(invitation));

        assertEquals("ack", status(publish("hom_activity_queue", event)));
        DynamicObject row = BusinessDataServiceHelper.loadSingle(overviewId, "hom_activityoverview")
            .getDynamicObjectCollection("entryentity").get(0);
        // The row's bound bill id is expected to point at a new hom_invitesendbill, not at the
        // onboarding bill.
        DynamicObject invite = BusinessDataServiceHelper.loadSingle(row.getLong("bindbizbillid"), "hom_invitesendbill");
        assertEquals("李明", invite.getDynamicObject("onbrd").getString("name"));
    }

    /** An event of a bill without activities is denied and changes nothing; events of another type are acknowledged and left alone. */
    @Test
    public void activityEventsThatCannotBeHandled() {
        // Only an activity instance is saved for this bill, with no overview, so the event has no
        // row to bind.
        long billId = save("hom_onbrdinfo", "name", "李明").getLong("id");
        activityInstance(billId);

        assertEquals("deny", status(publish("hom_activity_queue", activityEvent(billId, ""))));
        // A denied event leaves the bill untouched, and its check-in status stays unset.
        assertNull(BusinessDataServiceHelper.loadSingle(billId, "hom_onbrdinfo").get("checkinstatus"));
        // A non-empty type such as complete is still acknowledged; only the status is checked.
        assertEquals("ack", status(publish("hom_activity_queue", activityEvent(billId, "complete"))));
    }

    /** The privacy configuration's fields of the due persons' bills are anonymised; custom rules and other persons stay. */
    @Test
    public void duePersonsAreAnonymised() {
        // Two bills with the same phone, differing only in employee 7001 or 7002; the message
        // names only 7001.
        long due = save(person("李明", 7001L)).getLong("id");
        long other = save(person("王芳", 7002L)).getLong("id");
        // Relation for app hom keyed by personfield with the fixed-type masking rule; its one
        // entity row points the phone field of hom_onbrdinfo at the bill's personfield.
        DynamicObject relation = newObject("hrcs_privacyrelation", "bizappid", "hom",
            "datasubjectidtype", "personfield", "anonymousid", rule(MaskRule.class.getName(), "fixed"));
        DynamicObject entityRow = relation.getDynamicObjectCollection("entityentry").addNew();
        entityRow.set("entity", save("bos_entityobject", "number", "hom_onbrdinfo"));
        entityRow.set("privacyfield", "phone");
        entityRow.set("personfield", "personfield");
        entityRow.set("personfieldtype", "personfield");
        save(relation);
        // A second relation with a custom-type rule and no entity rows; the assertions show it
        // adds nothing beyond the fixed one.
        save("hrcs_privacyrelation", "bizappid", "hom", "datasubjectidtype", "personfield",
            "anonymousid", rule(MaskRule.class.getName(), "custom"));

        String messageId = publish("hom_dueperson_queue", duePersons(7001L));

        assertEquals("ack", status(messageId));
        // The due bill's phone becomes the MaskRule result, while the other bill keeps its
        // original number.
        assertEquals("***", BusinessDataServiceHelper.loadSingle(due, "hom_onbrdinfo").getString("phone"));
        assertEquals("13912345678", BusinessDataServiceHelper.loadSingle(other, "hom_onbrdinfo").getString("phone"));
        // The same message without dataSubjectIds must be denied.
        Map<String, Object> incomplete = duePersons(7001L);
        incomplete.remove("dataSubjectIds");
        assertEquals("deny", status(publish("hom_dueperson_queue", incomplete)));
    }

    /** The tenant's anonymising rule that the privacy configuration names. */
    public static class MaskRule implements IPrivacyRule {
        @Override
        public Object getPrivacyRuleResult(String params, Object value) {
            // Ignores both the rule parameters and the value, so every masked field reads as three
            // asterisks.
            return "***";
        }
    }

    /**
     * Saves an anonymising rule that holds the handling class by its fully qualified name,
     * together with the anonymise type.
     */
    private static DynamicObject rule(String handleClass, String anonymousType) {
        return save("hrcs_anonymousrule", "handleclass", handleClass, "anonymoustype", anonymousType);
    }

    /**
     * Unsaved bill with a fixed phone and the employee id in personfield, the field the privacy
     * relation's entity row names.
     */
    private static DynamicObject person(String name, long employee) {
        DynamicObject bill = newObject("hom_onbrdinfo", "name", name, "phone", "13912345678", "personfield", employee);
        return bill;
    }

    /**
     * Due-person message made of the app, the subject id type matching the relation, and the
     * employee ids as a list.
     */
    private static Map<String, Object> duePersons(long employee) {
        Map<String, Object> message = new HashMap<>();
        message.put("bizAppId", "hom");
        message.put("dataSubjectIdType", "personfield");
        message.put("dataSubjectIds", Arrays.<Object>asList(employee));
        return message;
    }

    /**
     * Default activity event with sla 48 and taskSwitch 1; the caller picks the eventType.
     */
    private static Map<String, String> activityEvent(long billId, String eventType) {
        Map<String, String> event = new HashMap<>();
        event.put("eventType", eventType);
        event.put("bizBillId", String.valueOf(billId));
        event.put("activityId", String.valueOf(CHECKIN));
        event.put("instanceId", String.valueOf(INSTANCE));
        event.put("sla", "48");
        event.put("taskSwitch", "1");
        return event;
    }

    /**
     * Saves the check-in activity under its fixed id and an overview for the bill with one row for
     * that activity, then returns the overview id.
     */
    private static long overview(long billId) {
        DynamicObject activity = save("hrcs_activity", "name", "入职报到", "id", CHECKIN);
        DynamicObject overview = newObject("hom_activityoverview", "onbrd", billId);
        overview.getDynamicObjectCollection("entryentity").addNew().set("activity", activity);
        return save(overview).getLong("id");
    }

    /**
     * Check-in instance for the bill at a fixed creation time with one handler entry; bizbillid
     * holds the bill id as a string.
     */
    private static void activityInstance(long billId) {
        DynamicObject instance = newObject("hrcs_activityins", "bizbillid", String.valueOf(billId), "id", INSTANCE,
            "activity", CHECKIN);
        // time declares ParseException but this helper does not, so the exception is rethrown
        // unchecked.
        try {
            instance.set("createtime", time("2025-09-01 09:00:00"));
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
        DynamicObject handler = save("bos_user", "name", "张 HR", "id", HANDLER);
        instance.getDynamicObjectCollection("handlers").addNew().set("fbasedataid", handler);
        save(instance);
    }

    /**
     * Publishes, then takes the queue's newest record by descending id as this message's. Callers
     * read its status straight away, so the tests rely on the consumer having run by then.
     */
    private static String publish(String queue, Object message) {
        MQFactory.get().createSimplePublisher("hr", queue).publish(message);
        DynamicObject[] records = new HRBaseServiceHelper("bos_mq_record").query("messageid",
            new QFilter[] {new QFilter("queue", "=", queue)}, "id desc");
        return records[0].getString("messageid");
    }

    private static String status(String messageId) {
        // Loads the single record with this message id; in these tests its status is ack or deny.
        return new HRBaseServiceHelper("bos_mq_record").loadDynamicObject(new QFilter("messageid", "=", messageId))
            .getString("status");
    }

    private static Date time(String text) throws ParseException {
        // Parsed in the JVM's default time zone, which is also used when comparing the deadline.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
    }
}
