/*
 * Tests the onboarding calendar through the micro-service dispatch. setUp seeds the hom app and
 * two admin orgs. Each test saves onboarding bills with an entry date, an enroll status and an
 * admin org, then asks for 2025-09-01 to 2025-09-30. The result maps each yyyy-MM-dd day to a
 * list. Its first entry carries the count as name, the per-org counts as description and a link to
 * the person list. The snapshot is restored after every test.
 */
package kd.hr.hom.mservice;

import static kd.hr.hom.mservice.HomTestData.date;
import static kd.hr.hom.mservice.HomTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * The onboarding calendar, called by the work-table calendar through the micro-service dispatch.
 */
public class OnbrdCalendarServiceTest {

    private Object snapshot;

    private long rd;

    private long sales;

    @Before
    public void setUp() {
        // Taking the snapshot before any save lets tearDown undo every record a test writes, so
        // one test's bills never show up in another.
        snapshot = DataStore.snapshot();
        save("bos_devportal_bizapp", "number", "hom", "name", "入职管理");
        rd = save("haos_adminorghr", "number", "RD", "name", "研发部").getLong("id");
        sales = save("haos_adminorghr", "number", "SALES", "name", "销售部").getLong("id");
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    /** Waiting bills in the range are counted per entry day and per admin org, with a link to the list. */
    @Test
    public void countsWaitingPersonsPerDay() {
        // These three status 2 bills on 2025-09-01 give "3人入职": two for RD and one for SALES. That
        // is why the description holds 研发部: 2人; and 销售部: 1人;.
        bill("2025-09-01", "2", rd);
        bill("2025-09-01", "2", rd);
        bill("2025-09-01", "2", sales);
        bill("2025-09-02", "2", sales);
        // not counted: already onboarded, or outside the range
        bill("2025-09-02", "3", sales);
        // This bill falls after the range end of 2025-09-30, and the status 3 bill above is not
        // counted, so 2025-09-02 shows only one person.
        bill("2025-10-01", "2", rd);

        Map<String, List<Map<String, String>>> calendar = calendar(null);

        // Only days with counted bills become keys; a day with no bill gets no entry.
        assertEquals(2, calendar.size());
        Map<String, String> first = calendar.get("2025-09-01").get(0);
        assertEquals("3人入职", first.get("name"));
        assertTrue(first.get("description"), first.get("description").contains("研发部: 2人;"));
        assertTrue(first.get("description"), first.get("description").contains("销售部: 1人;"));
        assertTrue(first.get("addressOrLink"), first.get("addressOrLink").contains("formId=hom_onbrdpersonlist"));
        assertTrue(first.get("addressOrLink"), first.get("addressOrLink").contains("effectdate=2025-09-01"));
        assertEquals("1人入职", calendar.get("2025-09-02").get(0).get("name"));
    }

    /** The admin orgs passed by the mobile calendar narrow the bills and go into the link. */
    @Test
    public void narrowsToTheGivenAdminOrgs() {
        bill("2025-09-01", "2", rd);
        bill("2025-09-01", "2", sales);
        Map<String, Object> params = new HashMap<>();
        // adminorgids holds a list of org ids. Only the SALES bill passes the filter, and the
        // list's printed form, [id], is copied into the link.
        params.put("adminorgids", Collections.singletonList(sales));

        Map<String, List<Map<String, String>>> calendar = calendar(params);

        Map<String, String> day = calendar.get("2025-09-01").get(0);
        assertEquals("1人入职", day.get("name"));
        assertEquals("销售部: 1人;", day.get("description"));
        assertTrue(day.get("addressOrLink"), day.get("addressOrLink").contains("adminorgids=[" + sales + "]"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, List<Map<String, String>>> calendar(Map<String, Object> params) {
        // The arguments follow getCalendarData's order: range start, range end, then the params
        // map, which the first test passes as null.
        return (Map<String, List<Map<String, String>>>) DispatchServiceHelper.invokeBizService("hr", "hom",
            "IOnbrdCalendarService", "getCalendarData", date("2025-09-01"), date("2025-09-30"), params);
    }

    private void bill(String entryDate, String enrollStatus, long adminOrg) {
        save("hom_onbrdinfo", "name", "候选人", "effectdate", date(entryDate), "enrollstatus", enrollStatus,
            "aadminorg", adminOrg);
    }
}
