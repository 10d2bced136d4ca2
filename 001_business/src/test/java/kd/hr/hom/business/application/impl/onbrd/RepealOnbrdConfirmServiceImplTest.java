/*
 * Tests the repeal check and the person-file roll-back on data built in the store. The bill helper
 * saves a confirmed bill (enrollstatus 3) with a candidate and a given synchstatus, then reloads
 * it. The employee helper saves the candidate's employee with change records in effect, always
 * including the onboarding event. Synchstatus 2 with no later change passes with no errors or
 * tips, while synchstatus 0 or a later transfer record fails with exactly one error. Each test
 * runs between a store snapshot and its restore.
 */
package kd.hr.hom.business.application.impl.onbrd;

import static kd.hr.hom.business.HomTestData.messages;
import static kd.hr.hom.business.HomTestData.newObject;
import static kd.hr.hom.business.HomTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hom.business.application.onbrd.IRepealOnbrdConfirmService;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.hpfs.IHpfsDataDomainService;
import kd.hr.hom.common.entity.DataDiv;

/**
 * Repealing a confirmed onboarding. The app's repeal service checks the bill and the person's later
 * changes; a repealable bill's person-file data is then rolled back in hpfs and the roll-back announced.
 */
public class RepealOnbrdConfirmServiceImplTest {

    /** The change event of the onboarding itself, which does not stop a repeal. */
    private static final long ONBOARDING_EVENT = 1120L;

    private Object snapshot;
    /**
     * Resolved again through ServiceFactory for each test.
     */
    private IRepealOnbrdConfirmService repeal;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        repeal = ServiceFactory.getService(IRepealOnbrdConfirmService.class);
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    @Test
    public void repealOfASyncedBillPassesAndRollsBackThePersonFile() {
        DynamicObject bill = bill("张三", "2");
        long employee = employee(bill);

        // The check returns its findings in a DataDiv instead of throwing, so errors and tips are
        // read from the result.
        DataDiv<DynamicObject> checked = repeal.validStatusAndProcessBill(bill);
        assertFalse(checked.hasErrMsg());
        assertFalse(checked.hasTipMsg());
        // The check puts the employee it found for the bill's candidate into the context under
        // employeeId.
        assertEquals(employee, checked.getContextParam("employeeId"));

        // Roll-back takes the bill id, the number 1010 and the bill number; a null result means no
        // failure.
        String failure = ServiceFactory.getService(IHpfsDataDomainService.class)
            .dataRollback(bill.getLong("id"), 1010L, bill.getString("billno"));
        assertNull(failure);
        // Exactly one message is recorded on that queue, and its title is the person's name
        // followed by the fixed repeal suffix.
        DynamicObject[] announced = messages("MP20230703001091");
        assertEquals(1, announced.length);
        assertEquals("张三入职单据撤回", ((Map<?, ?>) announced[0].get("message")).get("msgTitle"));
    }

    @Test
    public void repealIsRefusedForAnUnsyncedBillAndAfterALaterChange() {
        // Synchstatus 0 fails on status alone, with no employee saved, and the error list holds
        // only this message.
        DataDiv<DynamicObject> unsynced = repeal.validStatusAndProcessBill(bill("李四", "0"));
        assertEquals(Collections.singletonList("只能对入职状态为已入职且同步结果为同步成功的单据执行撤回入职操作"),
            unsynced.getErrMsgs());

        DynamicObject transferred = bill("王五", "2");
        // A transfer record in effect alongside the onboarding one makes the check fail with just
        // the transfer message.
        employee(transferred, base("hpfs_chgevent", 1030L, "调动"));
        assertEquals(Collections.singletonList("已存在生效的调动单据，不允许撤回"),
            repeal.validStatusAndProcessBill(transferred).getErrMsgs());
    }

    /** A confirmed bill (已入职) with the sync status given, as the repeal page loads it. */
    private static DynamicObject bill(String name, String synchStatus) {
        // Id 0 leaves the candidate's id to the store.
        DynamicObject candidate = base("hcf_candidate", 0L, name);
        DynamicObject bill = save("hom_onbrdinfo", "billno", "RZ-" + name, "name", name,
            "candidate", candidate.getPkValue(), "enrollstatus", "3", "synchstatus", synchStatus);
        // Reloaded from the store so the check sees the saved form of the bill, including its
        // candidate reference.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "hom_onbrdinfo");
    }

    /** The employee hired for the bill's candidate: his onboarding is in effect, and so are the later changes given. */
    private static long employee(DynamicObject bill, DynamicObject... laterEvents) {
        // The employee is linked to the bill's candidate, which is how the check reaches it.
        DynamicObject employee = save("hrpi_employee", "candidate", bill.getLong("candidate.id"));
        List<DynamicObject> events = new ArrayList<>(Arrays.asList(laterEvents));
        // The onboarding event is always appended, so every employee has it whatever later events
        // are passed.
        events.add(base("hpfs_chgevent", ONBOARDING_EVENT, "入职"));
        for (DynamicObject event : events) {
            // Every change record, onboarding or later, is saved with status 1.
            save("hpfs_chgrecord", "employee", employee.getPkValue(), "chgevent", event, "status", "1");
        }
        return (Long) employee.getPkValue();
    }

    private static DynamicObject base(String entity, long id, String name) {
        DynamicObject data = newObject(entity, "number", name, "name", name);
        // A non-zero id fixes the record's id, so the onboarding event is always saved as 1120 and
        // matches ONBOARDING_EVENT.
        if (id != 0L) {
            data.set("id", id);
        }
        return save(data);
    }
}
