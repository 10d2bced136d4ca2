package kd.hr.hom.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * J23: the onboarding calendar, called by the work-table calendar through the micro-service dispatch.
 */
public class OnbrdCalendarServiceTest {

    private Object snapshot;

    private long rd;

    private long sales;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        save("bos_devportal_bizapp", "hom", "入职管理");
        rd = save("haos_adminorghr", "RD", "研发部").getLong("id");
        sales = save("haos_adminorghr", "SALES", "销售部").getLong("id");
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    /** Waiting bills in the range are counted per entry day and per admin org, with a link to the list. */
    @Test
    public void countsWaitingPersonsPerDay() throws ParseException {
        bill("2025-09-01", "2", rd);
        bill("2025-09-01", "2", rd);
        bill("2025-09-01", "2", sales);
        bill("2025-09-02", "2", sales);
        // not counted: already onboarded, or outside the range
        bill("2025-09-02", "3", sales);
        bill("2025-10-01", "2", rd);

        Map<String, List<Map<String, String>>> calendar = calendar(null);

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
    public void narrowsToTheGivenAdminOrgs() throws ParseException {
        bill("2025-09-01", "2", rd);
        bill("2025-09-01", "2", sales);
        Map<String, Object> params = new HashMap<>();
        params.put("adminorgids", Collections.singletonList(sales));

        Map<String, List<Map<String, String>>> calendar = calendar(params);

        Map<String, String> day = calendar.get("2025-09-01").get(0);
        assertEquals("1人入职", day.get("name"));
        assertEquals("销售部: 1人;", day.get("description"));
        assertTrue(day.get("addressOrLink"), day.get("addressOrLink").contains("adminorgids=[" + sales + "]"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, List<Map<String, String>>> calendar(Map<String, Object> params) throws ParseException {
        return (Map<String, List<Map<String, String>>>) DispatchServiceHelper.invokeBizService("hr", "hom",
            "IOnbrdCalendarService", "getCalendarData", date("2025-09-01"), date("2025-09-30"), params);
    }

    private void bill(String entryDate, String enrollStatus, long adminOrg) throws ParseException {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("hom_onbrdinfo");
        bill.set("name", "候选人");
        bill.set("effectdate", date(entryDate));
        bill.set("enrollstatus", enrollStatus);
        bill.set("aadminorg", adminOrg);
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    private static DynamicObject save(String entity, String number, String name) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        data.set("number", number);
        data.set("name", name);
        SaveServiceHelper.save(new DynamicObject[] {data});
        return data;
    }

    private static Date date(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }
}
