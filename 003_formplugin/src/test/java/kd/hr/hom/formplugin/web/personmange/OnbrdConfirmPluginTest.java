/*
 * Tests onboarding confirmation from the waiting and check-in lists, the single and multi
 * confirmation pages, and the repeal from the list of onboarded persons. bill saves a candidate
 * and a waiting bill with every field the checks read, using the admin org, position and
 * credential type saved in setUp, so all bills share them. The lists run the real checks and list
 * a reason for each row. For eligible bills they end at the licence message, so enrollstatus stays
 * "2". confirmed turns a bill into an onboarded one with an employee at a current post, which the
 * repeal needs.
 */
package kd.hr.hom.formplugin.web.personmange;

import static kd.hr.hom.formplugin.HomTestData.baseData;
import static kd.hr.hom.formplugin.HomTestData.lastMessage;
import static kd.hr.hom.formplugin.HomTestData.newObject;
import static kd.hr.hom.formplugin.HomTestData.save;
import static kd.hr.hom.formplugin.HomTestData.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mq.HostMessageQueue;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hom.business.application.impl.onbrd.OnbrdConfirmAppServiceImpl;

/**
 * Confirming onboarding from the lists. Every bill is checked for real; the licence check then refuses, so
 * no confirmation happens: the lists show the refusal, and the confirmation pages (opened as the app opens them
 * for eligible bills) end in the same refusal when the user confirms. A confirmed, synced bill is repealed from the
 * list of onboarded persons.
 */
public class OnbrdConfirmPluginTest {

    /**
     * Milliseconds in a day, declared long so the product in daysFromNow cannot overflow int: 30
     * days is 2,592,000,000, above Integer.MAX_VALUE.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * The licence refusal that every confirmation attempt here is expected to end with.
     */
    private static final String LICENCE = "许可数量不足，请联系管理员。";

    private Object snapshot;
    /**
     * Ids of base data saved in setUp and set on every bill.
     */
    private long adminOrg;
    private long position;
    private long idCard;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        base("bos_devportal_bizapp", "hom");
        adminOrg = base("haos_adminorghr", "研发部");
        position = base("hbpm_positionhr", "Java 开发");
        idCard = base("hbss_credentialstype", "中国居民身份证");
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    @Test
    public void confirmOfAnEligibleBillIsRefusedByTheLicence() {
        // Approved status "C" with yesterday's entry date makes the bill eligible.
        long id = bill("张三", "C", daysFromNow(-1));
        ListView list = list("hom_personwaitonbrd");
        list.setSelectedRows(id);
        list.invokeOperation("doconfirm");
        assertEquals(LICENCE, lastMessage(list));
        // No confirmation page is opened, because the licence check refuses first.
        assertTrue(list.getShownForms().isEmpty());
        assertEquals("2", enrollStatus(id));
    }

    @Test
    public void checkInOfSeveralBillsShowsWhyEachCannotBeConfirmed() {
        long eligible = bill("李四", "C", daysFromNow(-1));
        // Status "B" is a bill not yet approved, which yields the unfinished-approval reason.
        long submitted = bill("王五", "B", daysFromNow(-1));
        // An entry date three days ahead is refused as not yet reached.
        long future = bill("赵六", "C", daysFromNow(3));
        ListView list = list("hom_waitcheckin");
        list.setSelectedRows(eligible, submitted, future);
        list.invokeOperation("btn_confirmcheckin");

        assertEquals(LICENCE, lastMessage(list));
        FormShowParameter count = list.getShownForms().get(0);
        assertEquals("hom_onbrdconfirmcount", count.getFormId());
        assertEquals("确认报到", count.getCaption());
        // Zero although one row is marked eligible: the licence refusal leaves no bill to confirm.
        assertEquals(0, ((Number) count.getCustomParam("fitperson")).intValue());
        List<?> rows = count.getCustomParam("exportdatalist");
        // Rows are found by id through row, not by position.
        assertEquals("是", row(rows, eligible).get("ifCanDoConfirm"));
        assertEquals("该候选人未完成审批，确认报到失败", row(rows, submitted).get("canNotConfirmReason"));
        assertEquals("还未到达约定的入职日期，不可确认入职。", row(rows, future).get("canNotConfirmReason"));
    }

    @Test
    public void confirmIntoAFullDepartmentIsRefusedByTheStaffing() {
        // A staffing of 2 with 3 already used is over the limit, so each bill into this admin org
        // gets the same over-staffing reason.
        save("haos_staff", "adminorg", BusinessDataServiceHelper.loadSingle(adminOrg, "haos_adminorghr"),
            "staffnum", 2, "usednum", 3);
        long first = bill("张三", "C", daysFromNow(-1));
        long second = bill("李四", "C", daysFromNow(-1));
        ListView list = list("hom_waitcheckin");
        list.setSelectedRows(first, second);
        list.invokeOperation("btn_confirmcheckin");

        List<?> rows = list.getShownForms().get(0).getCustomParam("exportdatalist");
        assertEquals("研发部超编：编制2人，已占用3人", row(rows, first).get("canNotConfirmReason"));
        assertEquals("研发部超编：编制2人，已占用3人", row(rows, second).get("canNotConfirmReason"));
    }

    /** The single confirm page asks once to recheck an entry date changed meanwhile, then ends at the licence. */
    @Test
    public void singleConfirmPageChecksTheDateThenTheLicenceRefuses() {
        long id = bill("张三", "C", daysFromNow(-1));
        ListView list = list("hom_personwaitonbrd");
        // The page is opened through the service, as the app opens it for an eligible bill,
        // because the licence stops the list from opening it.
        OnbrdConfirmAppServiceImpl service = new OnbrdConfirmAppServiceImpl();
        service.showOnBrdConfirmPageWithOneData(list, service.getOnbrdBillsForShowPage(new Long[] {id})[0],
            new CloseCallBack(OnbrdConfirmPlugin.class.getName(), "hom_onbrdconfirmsingle"), null);
        FormView single = FormHost.child(list, "hom_onbrdconfirmsingle");
        assertNotNull(single);
        // An entry date before today puts a tip on the page asking to confirm again.
        assertEquals("入职日期小于当前日期，请再次确认！", ((Label) single.getControl("label_tips")).getText());

        // meanwhile the stored entry date moves a day back: the page asks to check again once, then goes on
        DynamicObject moved = BusinessDataServiceHelper.loadSingle(id, "hom_onbrdinfo");
        moved.set("effectdate", daysFromNow(-2));
        save(moved);
        single.getControl("btn_confirm").click();
        // The first click compares the page's date with the stored one, reports the change and
        // keeps the page open.
        assertEquals("入职日期已被修改，请再次核对后确认！", lastMessage(single));
        assertFalse(single.isClosed());

        single.getControl("btn_confirm").click();
        // The second click adds no message (only the first is recorded), closes the page and
        // leaves the licence message on the list.
        assertEquals(Arrays.asList("入职日期已被修改，请再次核对后确认！"), texts(single));
        assertTrue(single.isClosed());
        assertEquals(LICENCE, lastMessage(list));
        assertEquals("2", enrollStatus(id));
    }

    @Test
    public void multiConfirmPageCountsInvalidDatesAndRechecksTheDatabase() {
        long yesterday = bill("张三", "C", daysFromNow(-1));
        long today = bill("李四", "C", new Date());
        ListView list = list("hom_personwaitonbrd");
        // The multi page is opened by hand with the parameters the list would give: the fit ids
        // and the count of bills that did not fit.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hom_onbrdconfirmmulti");
        parameter.setCustomParam("fitIds", new ArrayList<Object>(Arrays.asList(yesterday, today)));
        parameter.setCustomParam("nofitnum", 1);
        parameter.setCloseCallBack(new CloseCallBack(OnbrdConfirmPlugin.class.getName(), "hom_onbrdconfirmmulti"));
        list.showForm(parameter);
        FormView multi = FormHost.child(list, "hom_onbrdconfirmmulti");
        // Total 3 is the 2 fit ids plus the 1 that did not fit.
        assertEquals("3", ((Label) multi.getControl("totalnum")).getText());
        // Only yesterday's bill counts as invalid, because today's date is not before today.
        assertEquals("1", ((Label) multi.getControl("dateinvalidnum")).getText());
        assertEquals("入职日期小于当前日期，请再次确认！",
            multi.getModel().getEntryRowEntity("entryentity", 0).getString("checkmessage"));

        // meanwhile the bill of today is moved to yesterday: the page asks to check again and keeps open
        DynamicObject moved = BusinessDataServiceHelper.loadSingle(today, "hom_onbrdinfo");
        moved.set("effectdate", daysFromNow(-1));
        save(moved);
        multi.getControl("btn_confirm").click();
        assertEquals("李四的入职日期已被修改，请再次核对后确认", lastMessage(multi));
        assertFalse(multi.isClosed());

        // Setting row 1's date to the stored value makes the page agree with the database and
        // raises the invalid count to 2.
        multi.getModel().setValue("effectdate", moved.getDate("effectdate"), 1);
        assertEquals("2", ((Label) multi.getControl("dateinvalidnum")).getText());
        multi.getControl("btn_confirm").click();
        // Index 1 is the second form shown on the list: the failure result.
        FormShowParameter result = list.getShownForms().get(1);
        assertEquals("hom_result_fail", result.getFormId());
        assertEquals("2人", result.getCustomParam("failperson"));
        assertEquals(LICENCE, row(result.getCustomParam("exportdatalist"), today).get("failReason"));
        assertEquals("2", enrollStatus(today));
    }

    @Test
    public void syncedConfirmedBillIsRepealedFromTheOnboardedList() {
        // Sync status "0" is not a successful sync, so the repeal is refused and the bill stays
        // onboarded.
        long unsynced = confirmed("李四", "0");
        FormView refused = repealPage(unsynced);
        refused.getControl("btn_confirm").click();
        assertEquals("只能对入职状态为已入职且同步结果为同步成功的单据执行撤回入职操作", lastMessage(refused));
        assertEquals("3", enrollStatus(unsynced));

        long synced = confirmed("张三", "2");
        // an effective file of the employee in another HR app holds the repeal
        DynamicObject employee = BusinessDataServiceHelper.loadSingle("hrpi_employee", "id", new QFilter[] {
            new QFilter("candidate", "=", BusinessDataServiceHelper.loadSingle(synced, "hom_onbrdinfo").get("candidate.id"))});
        // An effective salary file of the employee blocks the repeal; it is deleted after the
        // check so the next attempt can pass.
        DynamicObject file = save("hsbs_empfile", "employee", employee, "entity", "salaryfile", "entityname", "薪资档案",
            "billstatus", "C");
        FormView held = repealPage(synced);
        held.getControl("btn_confirm").click();
        assertEquals("已存在生效的薪资档案单据", lastMessage(held));
        assertEquals("3", enrollStatus(synced));
        DataStore.delete("hsbs_empfile", new QFilter[] {new QFilter("id", "=", file.getPkValue())});

        FormView repeal = repealPage(synced);
        // Repeal type and reason are base data saved on the spot; their ids are set as the values.
        repeal.getModel().setValue("repealtype", base("hom_breakuptype", "候选人放弃"));
        repeal.getModel().setValue("repealreason", base("hom_breakupreason", "另有offer"));
        repeal.getModel().setValue("repealremarks", "入职次日离开");
        repeal.getControl("btn_confirm").click();
        assertTrue(repeal.isClosed());
        DynamicObject repealed = BusinessDataServiceHelper.loadSingle(synced, "hom_onbrdinfo");
        // After the repeal the bill has enroll status "4" and bill status "F", with the chosen
        // type and remarks copied to breakuptype and breakupremarks.
        assertEquals("4", repealed.getString("enrollstatus"));
        assertEquals("F", repealed.getString("billstatus"));
        assertEquals("候选人放弃", repealed.getString("breakuptype.name"));
        assertEquals("入职次日离开", repealed.getString("breakupremarks"));
        // the person file's roll-back is announced
        assertEquals(1, DataStore.load(HostMessageQueue.RECORD_ENTITY,
            new QFilter[] {new QFilter("queue", "=", "MP20230703001091")}, null, -1).length);
    }

    /** The repeal page opened from the list of onboarded persons for the bill. */
    private static FormView repealPage(long id) {
        // Opens the onboarded list, selects the bill, runs repealconfirm and returns the repeal
        // page it opened.
        ListView list = list("hom_personhasonbrd");
        list.setSelectedRows(id);
        list.invokeOperation("repealconfirm");
        return FormHost.child(list, "hom_repealonbrdconfirm");
    }

    /** A confirmed bill (已入职) with the sync status given; its employee in hrpi is at his current post. */
    private long confirmed(String name, String synchStatus) {
        // The bill is saved approved with yesterday's date, then set to enroll status "3" with the
        // given sync status directly, without going through confirmation.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(bill(name, "C", daysFromNow(-1)), "hom_onbrdinfo");
        bill.set("enrollstatus", "3");
        bill.set("synchstatus", synchStatus);
        save(bill);
        // The employee is linked through the candidate id, and the depemp record with
        // businessstatus "1" gives him his current post.
        DynamicObject employee = save("hrpi_employee", "candidate", bill.getLong("candidate.id"));
        save("hrpi_depemp", "employee", employee, "person", save("hrpi_person"), "businessstatus", "1");
        return bill.getLong("id");
    }

    private static ListView list(String formId) {
        // The same form id serves as the list's form id and its bill form id.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(formId);
        parameter.setStatus(OperationStatus.VIEW);
        return (ListView) FormHost.open(parameter);
    }

    private static Map<?, ?> row(List<?> rows, long id) {
        for (Object row : rows) {
            // Ids are compared as strings so that a row id of any numeric type matches.
            if (String.valueOf(id).equals(String.valueOf(((Map<?, ?>) row).get("id")))) {
                return (Map<?, ?>) row;
            }
        }
        // Failing here names the missing id and prints every row.
        throw new AssertionError("no row of " + id + " in " + rows);
    }

    private static String enrollStatus(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "hom_onbrdinfo").getString("enrollstatus");
    }

    private static Date daysFromNow(int days) {
        // Negative days go back in time: -1 gives this moment yesterday.
        return new Date(System.currentTimeMillis() + days * DAY);
    }

    /** An approved-or-not bill waiting for onboarding, with all the fields the confirmation requires. */
    private long bill(String name, String billStatus, Date effectDate) {
        // Candidate number, bill number and employee number derive from the name, and phone and
        // certificate number end in the name's length, so two bills in one test need different
        // names.
        DynamicObject candidate = save("hcf_candidate", "number", "C-" + name, "name", name);
        DynamicObject bill = newObject("hom_onbrdinfo", "billno", "RZ-" + name, "billstatus", billStatus,
            "enrollstatus", "2", "processstatus", "1", "viewtype", "1", "name", name,
            "phone", "1391234567" + name.length(), "candidate", candidate.getPkValue(), "candidatenumber", "C-" + name,
            "employeeno", "E-" + name, "certificatetype", idCard,
            "certificatenumber", "44030519900307123" + name.length());
        // Each of these fields is set to id 1010 as it stands.
        for (String field : new String[] {"org", "gender", "baselocation", "contractlocation", "onbrdtype",
            "affaction", "laborreltype", "laborrelstatus", "postype", "empgroup"}) {
            bill.set(field, 1010L);
        }
        // adminOrg and position are shared by every bill, so a staffing record on adminOrg applies
        // to all of them.
        bill.set("aadminorg", adminOrg);
        bill.set("apositiontype", "1");
        bill.set("aposition", position);
        bill.set("effectdate", effectDate);
        // The bill stays valid for 30 more days.
        bill.set("validuntil", daysFromNow(30));
        return save(bill).getLong("id");
    }

    private static long base(String entity, String name) {
        // The name serves as both number and name; the saved id is returned.
        return save(baseData(entity, null, name, name)).getLong("id");
    }
}
