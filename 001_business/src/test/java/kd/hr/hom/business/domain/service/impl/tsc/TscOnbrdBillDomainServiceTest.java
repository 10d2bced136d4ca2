/*
 * Runs the recruitment hand-over services against an in-memory data store: one test creates,
 * updates and answers a bill, one applies a breakup sent by recruitment, and one breaks bills up
 * in onboarding and checks what recruitment hears. Every test starts from a snapshot that is
 * restored afterwards. Bills are built through bill(), whose data source depends on the
 * candidate's app file id. Results are read back as records or as messages taken from named
 * queues.
 */
package kd.hr.hom.business.domain.service.impl.tsc;

import static kd.hr.hom.business.HomTestData.messages;
import static kd.hr.hom.business.HomTestData.newObject;
import static kd.hr.hom.business.HomTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillExecuteService;
import kd.hr.hom.business.domain.service.tsc.IBreakupOnbrdBillDomainService;
import kd.hr.hom.business.domain.service.tsc.ICreateOnbrdBillDomainService;
import kd.hr.hom.common.entity.tsc.OnbrdRespVal;
import kd.hr.hom.common.entity.tsc.ResponseDTO;

/**
 * The hand-over from recruitment (tsc): recruitment creates bills and answers, breaks them up, and hears of
 * bills broken up in onboarding; the services are found through the app's service factory.
 */
public class TscOnbrdBillDomainServiceTest {

    /**
     * Only the breakup of a bill whose data source is 2 is expected to post here, so the third
     * test counts exactly one message.
     */
    private static final String BREAKUP_QUEUE = "kd.hr.service.message.tsc.tspr.breakuponbrd_queue";

    private Object snapshot;

    @Before
    public void setUp() {
        // Taken before setUp saves anything, so tearDown also removes the app record saved below,
        // along with every record and queued message of the test.
        snapshot = DataStore.snapshot();
        save("bos_devportal_bizapp", "number", "hom");
    }

    @After
    public void tearDown() {
        // Without this restore, records and messages would pass from one test to the next and
        // break the exactly-one-message checks.
        DataStore.restore(snapshot);
    }

    /** A bill recruitment hands over is saved, then updated, and the answer goes to recruitment as an action message. */
    @Test
    public void createsABillAndAnswersRecruitment() {
        ICreateOnbrdBillDomainService service = ServiceFactory.getService(ICreateOnbrdBillDomainService.class);
        DynamicObject bill = bill(candidate(9001L), "2");

        // After createOnbrdBill, the bill's primary key is read and used to load it back, first as
        // hom_onbrdbilltpl and later as hom_onbrdinfo.
        service.createOnbrdBill(bill);
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "hom_onbrdbilltpl");
        saved.set("offernumber", "OF-0001");
        service.updateOnbrdBill(saved);
        OnbrdRespVal answer = new OnbrdRespVal();
        answer.setAppFileId(9001L);
        ResponseDTO<OnbrdRespVal> response = new ResponseDTO<>();
        response.setSuccess(Boolean.TRUE);
        response.setResult(answer);
        service.sendOnbrdMsg(response, "入职单创建成功");

        DynamicObject reloaded = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "hom_onbrdinfo");
        assertEquals("李明", reloaded.getString("name"));
        assertEquals("OF-0001", reloaded.getString("offernumber"));
        Map<?, ?> action = (Map<?, ?>) message("MP20220825001007").get("message");
        assertEquals("入职单创建成功", action.get("msgTitle"));
        // params is a Base64-serialized map whose hom2tsc entry is a JSON string; its
        // result.appFileId must echo the 9001 set on the response.
        Map<?, ?> content = SerializationUtils.deSerializeFromBase64((String) action.get("params"));
        JSONObject hom2tsc = JSON.parseObject((String) content.get("hom2tsc"));
        assertEquals(9001L, hom2tsc.getJSONObject("result").getLongValue("appFileId"));
    }

    /** Recruitment breaks up the candidate's bill still in progress; a finished bill of the same file stays. */
    @Test
    public void recruitmentBreaksUpTheBillInProgress() {
        long candidate = candidate(9001L);
        // Both bills belong to candidate 9001: status 2 is the one still in progress, and status 3
        // is the finished one that must keep its status.
        long waiting = save(bill(candidate, "2")).getLong("id");
        long onboarded = save(bill(candidate, "3")).getLong("id");
        OnbrdRespVal breakup = new OnbrdRespVal();
        breakup.setAppFileId(9001L);
        breakup.setBreakupRemarks("候选人拒绝 offer");

        ServiceFactory.getService(IBreakupOnbrdBillDomainService.class).handleBreakupOnbrdMsg(breakup);

        DynamicObject brokenUp = BusinessDataServiceHelper.loadSingle(waiting, "hom_onbrdinfo");
        assertEquals("4", brokenUp.getString("enrollstatus"));
        assertEquals("候选人拒绝 offer", brokenUp.getString("breakupremarks"));
        assertEquals("3", BusinessDataServiceHelper.loadSingle(onboarded, "hom_onbrdinfo").getString("enrollstatus"));
    }

    /** Breaking up a recruitment bill in onboarding tells recruitment on its queue; a bill from elsewhere does not. */
    @Test
    public void breakingUpARecruitmentBillTellsRecruitment() {
        // Candidate 9001 yields data source 2 through candidateSource, while candidate 9002 below
        // yields 1.
        DynamicObject fromTsc = bill(candidate(9001L), "2");
        fromTsc.set("offernumber", "OF-0001");
        save(fromTsc);
        DynamicObject imported = save(bill(candidate(9002L), "2"));
        IOnbrdBillExecuteService breakup = ServiceFactory.getImplService(IOnbrdBillExecuteService.class, "breakup");

        for (DynamicObject bill : new DynamicObject[] {fromTsc, imported}) {
            DynamicObject loaded = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "hom_onbrdinfo");
            assertTrue(breakup.validateOnbrdBill(loaded).item1);
            Tuple<Boolean, String> done = breakup.executeOnbrdBill(loaded, "不再入职");
            // item2 serves as the failure text, so a refused breakup reports its own reason.
            assertTrue(done.item2, done.item1);
        }

        DynamicObject[] messages = messages(BREAKUP_QUEUE);
        assertEquals(1, messages.length);
        JSONObject told = JSON.parseObject((String) messages[0].get("message"));
        assertEquals(9001L, told.getJSONObject("result").getLongValue("appFileId"));
        assertEquals("OF-0001", told.getJSONObject("result").getString("offerNumber"));
        DynamicObject ended = BusinessDataServiceHelper.loadSingle(fromTsc.getPkValue(), "hom_onbrdinfo");
        assertEquals("4", ended.getString("enrollstatus"));
        // A second validation of the broken-up bill returns the status-changed text.
        assertEquals("流程状态已发生变更，不能重复执行操作；", breakup.validateOnbrdBill(ended).item2);
    }

    private static DynamicObject bill(long candidate, String enrollStatus) {
        // Candidate id 0 gets data source 1 with no lookup; any other id is resolved through the
        // saved candidate record.
        DynamicObject bill = newObject("hom_onbrdinfo", "name", "李明", "candidate", candidate,
            "enrollstatus", enrollStatus, "datasource", candidate == 0L ? "1" : candidateSource(candidate));
        return bill;
    }

    private static String candidateSource(long candidate) {
        // Gives 2 only for app file id 9001 and 1 for any other, e.g. candidate(9002L) leads to 1.
        return BusinessDataServiceHelper.loadSingle(candidate, "hcf_candidate").getLong("appfileid") == 9001L ? "2" : "1";
    }

    private static long candidate(long appFileId) {
        // Saves a candidate numbered after its app file id, e.g. 9001 becomes C-9001, and returns
        // its id.
        return save("hcf_candidate", "number", "C-" + appFileId, "appfileid", appFileId).getLong("id");
    }

    private static DynamicObject message(String queue) {
        // Fails unless the queue holds exactly one message, then returns that message.
        DynamicObject[] messages = messages(queue);
        assertEquals(1, messages.length);
        return messages[0];
    }
}
