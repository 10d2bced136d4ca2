/*
 * Exercises the sync of onboarded persons to hpfs from the onboarded list: selection checks, the
 * message published on hpfs's queue, the integration log, and the callback that records hpfs's
 * answer. Each test saves bills with onboardedBill, opens the list with them selected and invokes
 * btn_syncperson, then reads the published messages from the host queue's record entity. answer
 * publishes a result on the callback queue and checks that it was acked before the bill and log
 * are reloaded. A bill whose change action is new-style takes a direct path that publishes nothing
 * and writes the effect fields on the bill.
 */
package kd.hr.hom.formplugin.web.integrate;

import static kd.hr.hom.formplugin.HomTestData.date;
import static kd.hr.hom.formplugin.HomTestData.reload;
import static kd.hr.hom.formplugin.HomTestData.save;
import static kd.hr.hom.formplugin.HomTestData.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.HostMessageQueue;
import kd.bos.mq.MQFactory;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hom.common.constant.HpfsChgConstants;

/**
 * From the list of onboarded persons HR syncs a person to the person file (hpfs): the app publishes the
 * person change on hpfs's queue, and hpfs answers on the app's callback queue, which HomPersonFileCallbackConsumer
 * consumes to record the result on the bill and the integration log.
 */
public class SyncPersonPluginTest {

    /**
     * Queue the person change is published on; messages and onlyMessage filter records by it.
     */
    private static final String HPFS_QUEUE = "hpfs_perchg_queue_onbrd";

    /**
     * Queue hpfs answers on; the sent message names it as resultCallBackQueue, and answer
     * publishes to it.
     */
    private static final String CALLBACK_QUEUE = "hom_perchg_result_queue";

    private Object snapshot;

    private DynamicObject candidate;

    private DynamicObject formalHire;

    private DynamicObject adminOrg;

    private DynamicObject position;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        // One candidate with one base info row, shared by every bill; the sent dataRow carries
        // that base info row.
        candidate = save("hcf_candidate");
        save("hcf_canbaseinfo", "candidate", candidate);
        // The formal hire action under its constant id, flagged not new-style, so bills using it
        // go through the queue.
        formalHire = save("hpfs_chgaction", "id", HpfsChgConstants.CHANGE_ACTION_ID_FORMAL,
            "isnewchgaction", Boolean.FALSE);
        adminOrg = save("haos_adminorghr");
        // Position under adminOrg; both are what the synced and the directly effected bill point
        // to.
        position = save("hbpm_positionhr", "adminorg", adminOrg);
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    /** A failed person is sent again; hpfs's success answer marks the bill synced and the payroll is told. */
    @Test
    public void resyncsAFailedPersonAndRecordsTheAnswer() {
        // synchstatus "3" is the failed state, which may be sent again.
        DynamicObject bill = onboardedBill("3");

        ListView list = openListWith(bill);

        assertTrue(texts(list).contains("已触发同步，请稍后查看同步结果"));
        // The sync moves the bill to "1" until the answer arrives.
        assertEquals("1", reload(bill).getString("synchstatus"));
        JSONObject sent = JSON.parseObject(onlyMessage(HPFS_QUEUE));
        // The message carries operatetype 1020 and, in bizInfoList, the bill with the formal
        // action id and its base info row.
        assertEquals(1020, sent.getIntValue("operatetype"));
        JSONObject billData = sent.getJSONObject("billdata");
        assertEquals(CALLBACK_QUEUE, billData.getString("resultCallBackQueue"));
        JSONObject bizInfo = billData.getJSONArray("bizInfoList").getJSONObject(0);
        assertEquals(bill.getLong("id"), bizInfo.getLongValue("billId"));
        assertEquals(HpfsChgConstants.CHANGE_ACTION_ID_FORMAL.longValue(), bizInfo.getLongValue("actionId"));
        assertEquals(1, bizInfo.getJSONObject("dataRow").getJSONArray("hcf_canbaseinfo").size());
        // The log records sendstatus "1" and keeps consumestatus "0" until the answer is consumed.
        DynamicObject log = integrateLog(bill);
        assertEquals("1", log.getString("sendstatus"));
        assertEquals("0", log.getString("consumestatus"));

        // success true with recordId 8001 gives synchstatus "2" and affrecord 8001.
        answer(bill, true);

        DynamicObject synced = reload(bill);
        assertEquals("2", synced.getString("synchstatus"));
        assertEquals(8001L, synced.getLong("affrecord"));
        // the org and position become their versions valid at the entry date
        assertEquals(adminOrg.getLong("id"), synced.getLong("aadminorg.id"));
        assertEquals(position.getLong("id"), synced.getLong("aposition.id"));
        assertEquals("1", integrateLog(bill).getString("consumestatus"));
        // One message on MP20220117000056 follows a success; the failure test expects none.
        assertEquals(1, messages("MP20220117000056").size());
    }

    /** Of several selected, the synced ones are left out; hpfs's failure answer marks the bill failed. */
    @Test
    public void leavesOutSyncedPersonsAndRecordsAFailure() {
        DynamicObject synced = onboardedBill("2");
        DynamicObject failed = onboardedBill("3");

        // The synced bill is dropped with a message counting one excluded row; only the failed
        // bill is published.
        ListView list = openListWith(synced, failed);

        assertTrue(texts(list).contains("所选数据包含1条已同步成功或同步中的数据，已自动为您排除"));
        JSONObject bizInfo = JSON.parseObject(onlyMessage(HPFS_QUEUE)).getJSONObject("billdata")
            .getJSONArray("bizInfoList").getJSONObject(0);
        assertEquals(failed.getLong("id"), bizInfo.getLongValue("billId"));

        // A failure answer sets synchstatus "3" and consumestatus "-1" and leaves the other bill
        // at "2".
        answer(failed, false);

        assertEquals("3", reload(failed).getString("synchstatus"));
        assertEquals("2", reload(synced).getString("synchstatus"));
        assertEquals("-1", integrateLog(failed).getString("consumestatus"));
        assertTrue(messages("MP20220117000056").isEmpty());
    }

    /** Two bills of the same candidate synced together each send their own bill in the person change. */
    @Test
    public void twoBillsOfOneCandidateEachSendTheirOwnBill() {
        DynamicObject first = onboardedBill("3");
        DynamicObject second = onboardedBill("3");

        // Both bills share the candidate; the test reads every published message whatever their
        // count, so it holds whether the bills are sent together or apart.
        openListWith(first, second);

        // each sent bill's data rows name that bill as the onboarding bill
        Map<Long, Object> sentBills = new HashMap<>();
        for (DynamicObject record : messages(HPFS_QUEUE)) {
            JSONArray bizInfos = JSON.parseObject(record.getString("message")).getJSONObject("billdata")
                .getJSONArray("bizInfoList");
            for (int i = 0; i < bizInfos.size(); i++) {
                JSONObject bizInfo = bizInfos.getJSONObject(i);
                // Maps each billId to the first hom_onbrdbillbase id in its data rows; a bill
                // carrying the other bill's row would make the maps differ.
                sentBills.put(bizInfo.getLong("billId"),
                    bizInfo.getJSONObject("dataRow").getJSONArray("hom_onbrdbillbase").getLong(0));
            }
        }
        Map<Long, Object> expected = new HashMap<>();
        expected.put(first.getLong("id"), first.getLong("id"));
        expected.put(second.getLong("id"), second.getLong("id"));
        // Expected: each bill id mapped to itself.
        assertEquals(expected, sentBills);
    }

    /** A person hired with a new-style change action is effected through hpfs's service, not sent on the queue. */
    @Test
    public void effectsANewStyleChangeActionDirectly() {
        DynamicObject bill = onboardedBill("3");
        // Replacing affaction with an action flagged new-style switches the sync to the direct
        // path.
        bill.set("affaction", save("hpfs_chgaction", "isnewchgaction", Boolean.TRUE));
        save(bill);

        openListWith(bill);

        // Nothing goes on hpfs's queue, yet the log still records a send.
        assertTrue(messages(HPFS_QUEUE).isEmpty());
        assertEquals("1", integrateLog(bill).getString("sendstatus"));
        DynamicObject effected = reload(bill);
        // The ba_d_ and ba_e_ fields take the org, position, effect date and candidate from the
        // bill.
        assertEquals(adminOrg.getLong("id"), effected.getLong("ba_d_adminorg.id"));
        assertEquals(position.getLong("id"), effected.getLong("ba_d_position.id"));
        assertEquals(bill.getDate("effectdate"), effected.getDate("ba_e_startdate"));
        assertEquals(candidate.getLong("id"), effected.getLong("ba_e_candidateid"));
    }

    /** A single person already synced is not sent again; without a selection nothing is sent. */
    @Test
    public void refusesASyncedPersonAndAnEmptySelection() {
        // A single synced bill is refused outright, unlike in the mixed selection; the empty call
        // selects no rows and is refused for that.
        ListView list = openListWith(onboardedBill("2"));
        ListView empty = openListWith();

        assertTrue(texts(list).contains("所选数据已同步成功，请勿重复操作"));
        assertTrue(texts(empty).contains("请先选择需要同步信息的人员！"));
        assertTrue(messages(HPFS_QUEUE).isEmpty());
    }

    private ListView openListWith(DynamicObject... bills) {
        ListView list = (ListView) FormHost.open("hom_personhasonbrd", OperationStatus.VIEW);
        // Passing no bills selects no rows, which is the empty-selection case.
        list.setSelectedRows(Arrays.stream(bills).map(DynamicObject::getPkValue).toArray());
        list.invokeOperation("btn_syncperson");
        return list;
    }

    /** hpfs answers the person change on the app's callback queue. */
    private static void answer(DynamicObject bill, boolean success) {
        JSONObject result = new JSONObject();
        result.put("billId", bill.getLong("id"));
        result.put("success", success);
        result.put("recordId", 8001L);
        // Published as a JSON array holding one result, the shape the callback consumer reads.
        MQFactory.get().createSimplePublisher("hr", CALLBACK_QUEUE)
            .publish(JSON.toJSONString(Arrays.asList(result)));
        // The newest record on the callback queue must be acked, so a failed consume stops the
        // test here, before any bill is reloaded.
        assertEquals("ack", DataStore.load(HostMessageQueue.RECORD_ENTITY,
            new QFilter[] {new QFilter("queue", "=", CALLBACK_QUEUE)}, "publishtime desc", 1)[0].getString("status"));
    }

    private DynamicObject onboardedBill(String synchStatus) {
        // billno takes a fresh store id so bills stay distinct; enrollstatus "3" with candidate,
        // formal hire, org, position and effect date gives a bill the onboarded list can sync.
        return save("hom_onbrdinfo", "billno", "RZ-" + DataStore.newId(), "name", "李明", "enrollstatus", "3",
            "synchstatus", synchStatus, "candidate", candidate, "affaction", formalHire, "apositiontype", "1",
            "aadminorg", adminOrg, "aposition", position, "effectdate", date("2025-09-01"));
    }

    private static DynamicObject integrateLog(DynamicObject bill) {
        // Exactly one log per bill is required; a resend that wrote a second log fails this
        // assertion.
        DynamicObject[] logs = BusinessDataServiceHelper.load("hom_integratelog", "",
            new QFilter[] {new QFilter("onbrd", "=", bill.getLong("id"))});
        assertEquals(1, logs.length);
        return logs[0];
    }

    private static String onlyMessage(String queue) {
        List<DynamicObject> records = messages(queue);
        assertEquals(1, records.size());
        return records.get(0).getString("message");
    }

    private static List<DynamicObject> messages(String queue) {
        // No order is asked for; callers use only the count or compare the records as a set.
        return Arrays.asList(DataStore.load(HostMessageQueue.RECORD_ENTITY,
            new QFilter[] {new QFilter("queue", "=", queue)}, null, -1));
    }
}
