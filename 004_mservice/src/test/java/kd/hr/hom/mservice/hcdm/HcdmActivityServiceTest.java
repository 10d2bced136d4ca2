/*
 * Tests consuming a salary activity message through the dispatch. consume packs the activity id,
 * instance id, bill id and SLA hours into a Base64 msgcontent on an unsaved message record.
 * overview saves an activity overview for the bill with a salary row and a second row, neither
 * bound to an instance. The service must fill only the salary row. A bill without an overview must
 * yield a failed result. The snapshot is restored after each test.
 */
package kd.hr.hom.mservice.hcdm;

import static kd.hr.hom.mservice.HomTestData.date;
import static kd.hr.hom.mservice.HomTestData.newObject;
import static kd.hr.hom.mservice.HomTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * The salary (hcdm) activity message, handed to the onboarding app through the micro-service dispatch,
 * binds the activity instance to the bill's activity overview with its deadline.
 */
public class HcdmActivityServiceTest {

    /**
     * SALARY_ACTIVITY is the activity the message names. OTHER_ACTIVITY sits in a second overview
     * row that must stay unbound.
     */
    private static final long SALARY_ACTIVITY = 1801L;

    private static final long OTHER_ACTIVITY = 1802L;

    private static final long INSTANCE = 1901L;

    private Object snapshot;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    /** The salary activity's row gets the instance, the deadline (task creation + sla hours), the bill and its org. */
    @Test
    public void bindsTheActivityInstanceToTheOverview() {
        DynamicObject org = save("bos_org", "number", "HN01");
        long billId = save("hom_onbrdinfo", "name", "李明", "org", org.getLong("id")).getLong("id");
        long overviewId = overview(billId);
        // This activity instance record, keyed by the bill id as a string, supplies the creation
        // time the deadline is counted from.
        save("hrcs_activityins", "bizbillid", String.valueOf(billId),
            "activity", SALARY_ACTIVITY, "createtime", date("2025-09-01 09:00:00"));

        HRMServiceResult result = consume(billId, 24);

        assertTrue(result.getMessage(), result.isSuccess());
        DynamicObjectCollection rows =
            BusinessDataServiceHelper.loadSingle(overviewId, "hom_activityoverview").getDynamicObjectCollection("entryentity");
        DynamicObject salary = rows.get(0);
        assertEquals(INSTANCE, salary.getLong("activityins"));
        // The deadline is 2025-09-01 09:00:00 plus 24 SLA hours, which gives 2025-09-02 09:00:00.
        assertEquals(date("2025-09-02 09:00:00"), salary.getDate("latestdeadline"));
        assertEquals(billId, salary.getLong("onbrdid"));
        // The row's org is the bill's org HN01, read through the org.id path.
        assertEquals(org.getLong("id"), salary.getLong("org.id"));
        // The OTHER_ACTIVITY row keeps its null instance, so only the named activity is bound.
        assertNull(rows.get(1).get("activityins"));
    }

    /** A bill without an activity overview is answered with a failure, not an exception. */
    @Test
    public void failsForABillWithoutActivities() {
        long billId = save("hom_onbrdinfo", "name", "李明").getLong("id");

        HRMServiceResult result = consume(billId, 24);

        // Only the result flag is checked. Reaching this line shows the service returned a failure
        // instead of throwing.
        assertFalse(result.isSuccess());
    }

    private HRMServiceResult consume(long billId, int sla) {
        HashMap<String, Object> content = new HashMap<>();
        content.put("activityId", SALARY_ACTIVITY);
        content.put("instanceId", INSTANCE);
        content.put("bizBillId", billId);
        content.put("sla", sla);
        // The message record is built but never saved; the service gets it as an argument and
        // reads msgcontent from it.
        DynamicObject message = newObject("hcdm_msgconsumer", "msgcontent", SerializationUtils.serializeToBase64(content));
        return (HRMServiceResult) DispatchServiceHelper.invokeBizService("hr", "hom", "IHcdmActivityService",
            "consumerSaveMsg", message);
    }

    private static long overview(long billId) {
        DynamicObject overview = newObject("hom_activityoverview", "onbrd", billId);
        DynamicObjectCollection rows = overview.getDynamicObjectCollection("entryentity");
        for (long activity : new long[] {SALARY_ACTIVITY, OTHER_ACTIVITY}) {
            DynamicObject row = rows.addNew();
            row.set("activity", activity);
            // activityins is set to null explicitly, so the later check on the second row sees a
            // value that was never filled.
            row.set("activityins", null);
        }
        return save(overview).getLong("id");
    }
}
