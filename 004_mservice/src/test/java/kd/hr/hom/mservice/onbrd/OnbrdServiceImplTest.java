/*
 * Tests the IOnbrdService and IShareService micro-services as another app calls them, through
 * DispatchServiceHelper.invokeBizService. setUp saves the hom app and one candidate. bill builds
 * an unsaved bill for that candidate with number RZ-00001 and the given enroll status; tests
 * adjust and save it themselves. call routes to IOnbrdService by method name, and desc reads the
 * desc text of a map result. The snapshot is restored after each test.
 */
package kd.hr.hom.mservice.onbrd;

import static kd.hr.hom.mservice.HomTestData.newObject;
import static kd.hr.hom.mservice.HomTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * The onboarding micro-services (IOnbrdService, IShareService) as other apps call them through the dispatch.
 */
public class OnbrdServiceImplTest {

    private Object snapshot;

    private long candidate;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        save("bos_devportal_bizapp", "number", "hom");
        candidate = save("hcf_candidate", "number", "C-0001", "name", "李明").getLong("id");
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    /** A bill is found by its candidate and by its number; its view information comes by its id. */
    @Test
    public void findsTheBill() {
        DynamicObject country = save("bd_country", "number", "001");
        DynamicObject bill = bill("2");
        // viewtype and dependency are checked only through the id lookup, which answers with a
        // map. The other two lookups return the bill object.
        bill.set("viewtype", "1");
        bill.set("dependency", country.getLong("id"));
        long billId = save(bill).getLong("id");

        assertEquals(billId, ((DynamicObject) call("getOnbrdBillByCandidateId", candidate)).getLong("id"));
        assertEquals(billId, ((DynamicObject) call("getOnbrdBillByBillNo", "RZ-00001")).getLong("id"));
        // With a single Long argument the call reaches getOnbrdBillById(Long), which returns view
        // data as a map rather than the bill.
        Map<?, ?> view = (Map<?, ?>) call("getOnbrdBillById", billId);
        assertEquals("1", view.get("viewtype"));
        assertEquals(country.getLong("id"), view.get("dependency"));
    }

    /** Starting a bill waiting to start puts it in onboarding (待入职) with its process running. */
    @Test
    public void startsABill() {
        long billId = save(bill("1")).getLong("id");

        // The bill goes in with status 1; the checks below expect status 2, process status 1 and a
        // start time.
        OperationResult result = (OperationResult) call("startOnboardBill", Arrays.asList(billId));

        assertEquals(Arrays.asList(billId), result.getSuccessPkIds());
        DynamicObject started = BusinessDataServiceHelper.loadSingle(billId, "hom_onbrdinfo");
        assertEquals("2", started.getString("enrollstatus"));
        assertEquals("1", started.getString("processstatus"));
        assertTrue(started.getDate("starttime") != null);
    }

    /** A valid request passes the checks and stops at the licence check: no bill is made. */
    @Test
    public void createIsRefusedByTheLicence() {
        // The request carries only the candidate id, name and phone. These pass the service's
        // checks, and the refusal comes from the licence.
        Map<?, ?> result = (Map<?, ?>) call("createOnboardBill", request());

        assertEquals("fail", result.get("result"));
        assertEquals("许可数量已超，请联系管理员添加", result.get("desc"));
        assertEquals(0, BusinessDataServiceHelper.load("hom_onbrdinfo", "id", null).length);
    }

    /** A candidate whose bill is still in progress gets no second one. */
    @Test
    public void createRefusesACandidateWithABillInProgress() {
        // A status 2 bill for the same candidate is enough. The desc names the existing bill
        // rather than the licence.
        save(bill("2"));

        Map<?, ?> result = (Map<?, ?>) call("createOnboardBill", request());

        assertEquals("fail", result.get("result"));
        assertEquals("候选人已存在有效入职单", result.get("desc"));
    }

    /** Status 4 breaks up a bill waiting for onboarding and keeps the remark. */
    @Test
    public void updateStatusBreaksUpAWaitingBill() {
        long billId = save(bill("2")).getLong("id");

        // Target status 4 with a remark; the remark is stored in breakupremarks.
        Map<?, ?> result = (Map<?, ?>) call("updateOnboardBillStatus", billId, "4", "候选人放弃");

        assertEquals(result.toString(), "success", result.get("result"));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(billId, "hom_onbrdinfo");
        assertEquals("4", saved.getString("enrollstatus"));
        assertEquals("候选人放弃", saved.getString("breakupremarks"));
    }

    /** What may not be done: an unknown bill, breaking up a finished bill, confirming a ready bill (licence), other states. */
    @Test
    public void updateStatusRefusesWhatItMayNotDo() {
        long onboarded = save(bill("3")).getLong("id");
        // This bill has bill status C, an entry date, an employee number and a certificate. With
        // these set, confirming it with status 3 reaches the licence check.
        DynamicObject ready = bill("2");
        ready.set("billstatus", "C");
        ready.set("effectdate", new Date());
        ready.set("employeeno", "E0001");
        ready.set("certificatetype", save("hbss_credentialstype", "number", "1010").getLong("id"));
        ready.set("certificatenumber", "440305199003071236");
        long waiting = save(ready).getLong("id");

        // The id 42 names no stored bill.
        assertEquals("入职单据不存在或者已经删除！", desc(call("updateOnboardBillStatus", 42L, "4", "")));
        // A status 3 bill is already onboarded, and only bills still in the onboarding process can
        // be broken up.
        assertEquals("只可终止入职流程中的单据", desc(call("updateOnboardBillStatus", onboarded, "4", "")));
        assertEquals("许可数量不足，请联系管理员。", desc(call("updateOnboardBillStatus", waiting, "3", "")));
        // Status 1 is not a supported target.
        assertEquals("暂不支持此操作", desc(call("updateOnboardBillStatus", waiting, "1", "")));
        // None of the refused calls changed the waiting bill, which stays at status 2.
        assertEquals("2", BusinessDataServiceHelper.loadSingle(waiting, "hom_onbrdinfo").getString("enrollstatus"));
    }

    /** A former employee with a bill waiting to start may not have the resignation withdrawn; others may. */
    @Test
    public void validatesReOnboardings() {
        DynamicObject again = bill("1");
        // personfield 7001 ties this waiting-to-start bill to person 7001; person 7002 has no
        // bill.
        again.set("personfield", 7001L);
        save(again);

        @SuppressWarnings("unchecked")
        Map<Long, String> result = (Map<Long, String>) call("validAgainOnboards", Arrays.asList(7001L, 7002L));

        assertTrue(result.get(7001L), result.get(7001L).contains("该人员已有在途的入职单据"));
        // Each value is JSON text. The one for 7002 carries its id and no message mentioning
        // onboarding (入职).
        assertTrue(result.get(7002L), result.get(7002L).contains("\"id\":7002"));
        assertTrue(result.get(7002L), !result.get(7002L).contains("入职"));
    }

    /** The personal centre gets the buttons of a collection awaiting approval, and runs an operation on a page. */
    @Test
    public void sharesButtonsAndOperations() {
        long billId = save(bill("2")).getLong("id");
        // The collect record refers to the loaded bill object and has approval status 10. For it
        // the service answers with the approval page hom_collectapproveing and four buttons.
        long collectId = save("hom_collect", "onboard", BusinessDataServiceHelper.loadSingle(billId, "hom_onbrdinfo"),
            "approvestatus", "10").getLong("id");
        Map<String, Object> params = new HashMap<>();
        params.put("activityId", collectId);
        // activityId is the collect record's id, not the bill's, and activityNumber
        // hom_onbrdapprove names the approval activity.
        params.put("activityNumber", "hom_onbrdapprove");

        Map<?, ?> view = (Map<?, ?>) DispatchServiceHelper.invokeBizService("hr", "hom", "IShareService",
            "getButtonViewByActivityId", params);

        Map<?, ?> data = (Map<?, ?>) view.get("data");
        assertEquals("hom_collectapproveing", data.get("showform"));
        assertEquals(4, ((List<?>) data.get("buttons")).size());

        // The bill page is opened in edit status, so invokeOperation can find it by its page id.
        FormView page = FormHost.openBill("hom_onbrdbillbase", billId, OperationStatus.EDIT);
        Map<?, ?> done = (Map<?, ?>) DispatchServiceHelper.invokeBizService("hr", "hom", "IShareService",
            "invokeOperation", page.getPageId(), "submit", null);
        assertTrue(((OperationResult) done.get("operationResult")).isSuccess());
        // The successful submit moves the bill status to B.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(billId, "hom_onbrdinfo").getString("billstatus"));
    }

    private Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("hr", "hom", "IOnbrdService", method, args);
    }

    private static String desc(Object result) {
        return (String) ((Map<?, ?>) result).get("desc");
    }

    private Map<String, Object> request() {
        Map<String, Object> request = new HashMap<>();
        request.put("candidate_id", candidate);
        request.put("name", "李明");
        request.put("phone", "13912345678");
        return request;
    }

    private DynamicObject bill(String enrollStatus) {
        // RZ-00001 is the number the bill-number lookup searches for. Every bill built here
        // belongs to the candidate saved in setUp.
        DynamicObject bill = newObject("hom_onbrdinfo", "billno", "RZ-00001", "name", "李明", "phone", "13912345678",
            "candidate", candidate, "enrollstatus", enrollStatus);
        return bill;
    }
}
