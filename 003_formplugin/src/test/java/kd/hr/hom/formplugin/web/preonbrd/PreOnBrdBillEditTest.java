/*
 * Tests for the pre-onboarding application form `hom_preonbrdbasebill`. `setUp` snapshots the data
 * store, then saves a candidate-number code rule, a credential type, an org and an enabled
 * department; `tearDown` restores the snapshot so each test starts from the same data.
 * `fillPerson` fills the first entry row. The tests cover numbering, trimming, save and submit
 * status, refused rows, duplicate pending applications, and the status guards on submit and
 * withdraw.
 */
package kd.hr.hom.formplugin.web.preonbrd;

import static kd.hr.hom.formplugin.HomTestData.lastMessage;
import static kd.hr.hom.formplugin.HomTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A pre-onboarding application (预入职申请) filled in on its form: each person gets a candidate number, the
 * rows are checked as the onboarding bills they will become, then the application is saved and submitted.
 */
public class PreOnBrdBillEditTest {

    private static final String FORM = "hom_preonbrdbasebill";

    private Object snapshot;
    private long org;
    private long department;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        save("bos_coderule", "bizobject", "hom_candidatenumber", "prefix", "HC-", "seriallength", 4);
        // The fixed id 1010 lets `fillPerson` set `certificatetype` by that literal.
        save("hbss_credentialstype", "id", 1010L, "number", "1010", "name", "中国居民身份证");
        org = save("bos_org", "number", "HN01", "name", "华南科技").getLong("id");
        // The department belongs to `org` and is enabled, so it can be chosen as a row's
        // `aadminorg` under that org.
        department = save("haos_adminorghr", "number", "RD", "name", "研发部", "org", org, "enable", "1").getLong("id");
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    @Test
    public void newApplicationIsNumberedCheckedSavedAndSubmitted() {
        FormView view = FormHost.open(FORM, OperationStatus.ADDNEW);
        // The padded name comes back as "王小明" with no spaces, so names are trimmed as they are
        // entered.
        fillPerson(view.getModel(), "  王小明 ", "13912345678");
        // The candidate number is already on row 0 before any save.
        String candidateNumber = (String) view.getModel().getValue("pbillno", 0);
        assertTrue(candidateNumber, candidateNumber.matches("HC-\\d{4}"));
        assertEquals("王小明", view.getModel().getEntryRowEntity("entryentity", 0).getString("name"));

        view.invokeOperation("save");
        Object pk = view.getModel().getDataEntity().getPkValue();
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(pk, FORM);
        // A saved application has `billstatus` "A", and the view turns to VIEW. After submit the
        // status is "B".
        assertEquals("A", saved.getString("billstatus"));
        DynamicObject person = saved.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(candidateNumber, person.getString("pbillno"));
        assertEquals("440305199003071236", person.getString("certificatenumber"));
        assertEquals(OperationStatus.VIEW, view.getStatus());

        view.invokeOperation("submit");
        assertEquals("B", BusinessDataServiceHelper.loadSingle(pk, FORM).getString("billstatus"));
    }

    @Test
    public void emptyIncompleteOrRepeatedPersonsAreRefused() {
        FormView view = FormHost.open(FORM, OperationStatus.ADDNEW);
        view.getModel().setValue("org", org);
        // Only `org` is set and there are no entry rows, so the save is refused with the "at least
        // one complete row" message.
        view.invokeOperation("save");
        assertEquals("入职人员信息不能为空，发起预入职申请时至少存在一行完整的信息。", lastMessage(view));

        fillPerson(view.getModel(), "王小明", "");
        view.invokeOperation("save");
        // Row problems are reported as "第1行…", with row numbers starting at 1 and each message
        // ending in a newline.
        assertEquals("第1行：必录字段“手机号码”无数据\n", lastMessage(view));

        // An in-progress onboarding bill with the same phone (`enrollstatus` "2", `synchstatus`
        // "0") makes row 1 conflict with bill RZ-001.
        save("hom_onbrdinfo", "billno", "RZ-001", "name", "旧人", "phone", "13912345678", "enrollstatus", "2",
            "synchstatus", "0");
        view.getModel().setValue("phone", "13912345678", 0);
        view.invokeOperation("save");
        assertEquals("第1行：联系电话与在途入职单“RZ-001”的候选人重复\n", lastMessage(view));
        // After the three refused saves, no application is stored at all.
        assertEquals(0, BusinessDataServiceHelper.load(FORM, "id", null).length);
    }

    /** The application's code rule numbers it on creation; a second one for a person with a pending one is refused. */
    @Test
    public void secondPendingApplicationForThePersonIsRefused() {
        // This second code rule, with `oncreate` set, numbers the application when it is created,
        // so its `billno` can be read before saving.
        save("bos_coderule", "bizobject", FORM, "prefix", "YRZ-", "seriallength", 4, "oncreate", true);
        FormView first = FormHost.open(FORM, OperationStatus.ADDNEW);
        fillPerson(first.getModel(), "王小明", "13912345678");
        String pending = first.getModel().getDataEntity().getString("billno");
        assertTrue(pending, pending.matches("YRZ-\\d{4}"));
        first.invokeOperation("save");

        FormView second = FormHost.open(FORM, OperationStatus.ADDNEW);
        // The phone differs from the first application, so the refusal cannot come from the phone
        // check. The name and certificate number are the same as in the pending one.
        fillPerson(second.getModel(), "王小明", "13912345679");
        second.invokeOperation("save");

        assertEquals("第1行:检测到王小明当前有在途的预入职申请：" + pending + "，不可为同一人员重复发起。\n", lastMessage(second));
        // Only the first application was stored.
        assertEquals(1, BusinessDataServiceHelper.load(FORM, "id", null).length);
    }

    @Test
    public void onlyADraftIsSubmittedAndOnlyASubmittedOneWithdrawn() {
        FormView view = FormHost.open(FORM, OperationStatus.ADDNEW);
        fillPerson(view.getModel(), "王小明", "13912345678");
        view.invokeOperation("save");
        Object pk = view.getModel().getDataEntity().getPkValue();
        view.invokeOperation("unsubmit");
        // Withdrawing a draft ("A") is refused, since only submitted or in-approval bills can be
        // withdrawn.
        assertEquals("只可撤销单据状态为已提交/审批中的单据，当前单据状态为暂存，不可撤销", lastMessage(view));

        DynamicObject submitted = BusinessDataServiceHelper.loadSingle(pk, FORM);
        // The status is set to "B" directly in the data, without the submit operation, so that the
        // submit guard can be checked on a bill reopened in EDIT.
        submitted.set("billstatus", "B");
        save(submitted);
        FormView opened = FormHost.openBill(FORM, pk, OperationStatus.EDIT);
        opened.invokeOperation("submit");
        assertEquals("只有单据状态为暂存或待重新提交的单据才允许提交。", lastMessage(opened));
    }

    /**
     * Fills the org and one complete person on entry row 0. Each call adds a new entry row but
     * always writes to index 0, so it is called once per model.
     */
    private void fillPerson(IDataModel model, String name, String phone) {
        model.setValue("org", org);
        model.createNewEntryRow("entryentity");
        model.setValue("name", name, 0);
        model.setValue("certificatetype", 1010L, 0);
        model.setValue("certificatenumber", "440305199003071236", 0);
        model.setValue("phone", phone, 0);
        model.setValue("aadminorg", department, 0);
        model.setValue("effectdate", new Date(), 0);
    }
}
