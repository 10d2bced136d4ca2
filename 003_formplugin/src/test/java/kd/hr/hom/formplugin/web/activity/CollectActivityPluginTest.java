/*
 * Tests the info collection activity across its forms: the collect list, the collector's bill page
 * with its dynamic group view and its add-row pop-up, the page for resubmitting a rejected
 * collect, and the approval pages reached from an onboarding's activity overview. setUp saves a
 * candidate, an onboarding bill, a contact group and a multi-row family group whose fields map to
 * talent file (hcf) entities, a template, a collect record and one existing family member. Tests
 * drive child forms by their form ids, then check the stored collect, the candidate's hcf records,
 * the collect log, group statuses and message records. viewApprovalDetails sets up the submitted
 * state and opens the overview; its handler argument decides who may view the approval.
 */
package kd.hr.hom.formplugin.web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.ViewMessage;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hom.common.constant.InfoGroupFieldConstants;
import kd.hr.hom.common.enums.ActivityNumberEnum;
import kd.hr.hom.formplugin.HomTestData;

/**
 * The info collection activity: the collector fills the groups and submits, the approver passes, rejects a
 * field or fails the information.
 */
public class CollectActivityPluginTest {

    /**
     * Field ids shared by the hom_infogroupfield records, the template rows and the dynamic
     * controls, which are keyed "field" plus the id; in the multi-row view the row index is
     * appended, so the first family member's name is in field<FAMILY_NAME>0.
     */
    private static final long PHONE = InfoGroupFieldConstants.CONTACT_PHONE;
    private static final long EMAIL = InfoGroupFieldConstants.CONTACT_PEREMAIL;
    private static final long FAMILY_NAME = 1249298803484942336L;
    private static final long FAMILY_PHONE = InfoGroupFieldConstants.CANFAMILY_PHONE;
    private static final long FAMILY_RELATION = 1249298803484942338L;

    private Object snapshot;
    /**
     * Ids of the records saved in setUp, used as filter values and as keys for loading.
     */
    private long candidate;
    private long bill;
    private long collect;
    private long contactGroup;
    private long familyGroup;
    private long father;
    private long mother;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        save("bos_devportal_bizapp", "number", "hom", "name", "入职管理");
        long org = save("bos_org", "number", "HN01", "name", "华南科技").getLong("id");
        candidate = save("hcf_candidate", "number", "C001", "name", "李明").getLong("id");
        // The candidate links the bill to the hcf records that hcf loads; enrollstatus "2" is the
        // state that endedOnboardingRefusesSubmit changes to "3".
        bill = save("hom_onbrdinfo", "name", "李明", "phone", "13912345678", "org", org, "candidate", candidate,
            "enrollstatus", "2").getLong("id");
        DynamicObject contact = save("hom_bdinfogroup", "number", "cancontact", "name", "联系方式");
        // With multipleentity set, the family rows are listed in hom_infogroupmultiple and added
        // through the hom_infogroupdataaddmin pop-up, while contact fields are edited directly in
        // the group view.
        DynamicObject family = save("hom_bdinfogroup", "number", "canfamily", "name", "家庭成员", "multipleentity", true);
        contactGroup = contact.getLong("id");
        familyGroup = family.getLong("id");
        // Each field maps to a property of an hcf entity, so submitting writes phone and peremail
        // to hcf_cancontactinfo and the family fields to hcf_canfamily.
        field(PHONE, contact, "手机号码", "phone", "hcf_cancontactinfo");
        field(EMAIL, contact, "个人邮箱", "peremail", "hcf_cancontactinfo");
        field(FAMILY_NAME, family, "姓名", "name", "hcf_canfamily");
        field(FAMILY_RELATION, family, "与本人关系", "familymembship", "hcf_canfamily");
        field(FAMILY_PHONE, family, "联系电话", "mobilephone", "hcf_canfamily");
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("hom_infocollectconfighis");
        config.set("name", "标准采集模板");
        // group makes the first field listed must-input, so PHONE and FAMILY_NAME are required
        // here and EMAIL, FAMILY_RELATION and FAMILY_PHONE are not.
        group(config, contact, PHONE, EMAIL);
        group(config, family, FAMILY_NAME, FAMILY_RELATION, FAMILY_PHONE);
        SaveServiceHelper.save(new DynamicObject[] {config});
        // The collect under test, on the bill and the template, with collectstatus "10"; the tests
        // expect "20" once it is submitted.
        collect = save("hom_collect", "onboard", bill, "collectconfighis", config.getLong("id"), "templateresult", "1",
            "collectstatus", "10").getLong("id");
        father = save("hbss_familymembship", "number", "1010", "name", "父亲").getLong("id");
        mother = save("hbss_familymembship", "number", "1020", "name", "母亲").getLong("id");
        // An existing family member of the candidate with fixed id and boid 1001, so it appears as
        // row 0 of the family view and any member added later comes second.
        save("hcf_canfamily", "id", 1001L, "boid", 1001L, "candidate", candidate, "name", "李父",
            "familymembship", father, "mobilephone", "13900000000");
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    /** The collect list leaves out tasks in the HR shared centre; the collector fills the contact, adds a family member and submits. */
    @Test
    public void collectorFillsAndSubmits() {
        // Two collects with collectstatus "10" that the waiting list is expected to leave out: one
        // on a second bill with enrollstatus "4", and one on the same bill bound to an activity
        // instance with taskswitch "3".
        long brokenUp = save("hom_onbrdinfo", "name", "王五", "enrollstatus", "4").getLong("id");
        save("hom_collect", "onboard", brokenUp, "templateresult", "1", "collectstatus", "10");
        long sharedTask = save("hrcs_activityins", "taskswitch", "3").getLong("id");
        save("hom_collect", "onboard", bill, "templateresult", "1", "collectstatus", "10", "activityins", sharedTask);
        FormShowParameter listTabs = new FormShowParameter();
        listTabs.setFormId("hom_collectmanagelist");
        // Type "10" opens the list on the tab of collects waiting to be submitted.
        listTabs.setCustomParam("type", "10");
        FormView tabs = FormHost.open(listTabs);
        // The list is the first form shown by the tab page and is fetched from the session by its
        // page id to read its data.
        ListView list = (ListView) SessionManager.getCurrent().getView(tabs.getShownForms().get(0).getPageId());
        DynamicObjectCollection waiting = list.getListData(0, 10);
        assertEquals("hom_collectmanagesub", list.getBillFormId());
        assertEquals(collect, waiting.get(0).getLong("id"));
        assertEquals(1, waiting.size());

        FormView page = FormHost.openBill("hom_collectmanagesub", collect, OperationStatus.EDIT);
        FormView dyn = FormHost.child(page, "hom_infogroupdynview");
        FormView members = FormHost.child(dyn, "hom_infogroupmultiple");
        // Row 0 shows the existing member loaded from hcf_canfamily, with the relation as a
        // reference to the father record.
        assertEquals("李父", members.getModel().getValue("field" + FAMILY_NAME + "0"));
        assertEquals(father, ((DynamicObject) members.getModel().getValue("field" + FAMILY_RELATION + "0")).getLong("id"));
        dyn.getModel().setValue("field" + PHONE, "13800001111");
        dyn.getModel().setValue("field" + EMAIL, "li@example.com");
        // The add button is keyed "addentity" plus the group number and opens the add-row pop-up
        // as a child of the group view.
        dyn.getControl("addentitycanfamily").click();
        FormView add = FormHost.child(dyn, "hom_infogroupdataaddmin");
        add.getModel().setValue("field" + FAMILY_NAME, "李母");
        add.getModel().setValue("field" + FAMILY_RELATION, mother);
        add.getModel().setValue("field" + FAMILY_PHONE, "13900000001");
        // Saving in the pop-up stores the new member row before the pop-up is closed.
        add.getControl("save").click();
        add.close();
        // Submit is a toolbar item whose operation key is donothing_submit.
        page.getControl("tbmain").itemClick("submit", "donothing_submit");

        assertTrue(page.isClosed());
        // collectstatus goes from "10" to "20", so the waiting list, which shows only "10",
        // becomes empty.
        assertEquals("20", BusinessDataServiceHelper.loadSingle(collect, "hom_collect").getString("collectstatus"));
        assertEquals(0, list.getListData(0, 10).size());
        DynamicObject contact = hcf("hcf_cancontactinfo")[0];
        assertEquals("13800001111", contact.getString("phone"));
        assertEquals("li@example.com", contact.getString("peremail"));
        assertEquals(2, hcf("hcf_canfamily").length);
        // The added member is the second family record, after the one saved in setUp.
        assertEquals("李母", hcf("hcf_canfamily")[1].getString("name"));
        assertEquals(mother, hcf("hcf_canfamily")[1].getLong("familymembship.id"));
        // After a submit, each group's status in hom_collectgroupstatus is "1".
        for (DynamicObject group : groupStatus().getDynamicObjectCollection("infogroupentry")) {
            assertEquals("1", group.getString("infogroupstatus"));
        }
    }

    /** A collect sent back by the approver is submitted again: it goes back to approval. */
    @Test
    public void resubmitsARejectedCollect() {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(collect, "hom_collect");
        // Sets the state a reject leaves behind: submitted ("20") with approvestatus "30".
        stored.set("collectstatus", "20");
        stored.set("approvestatus", "30");
        SaveServiceHelper.save(new DynamicObject[] {stored});
        FormView page = FormHost.openBill("hom_collectapprovereject", collect, OperationStatus.EDIT);
        FormHost.child(page, "hom_infogroupdynviewapp").getModel().setValue("field" + PHONE, "13800001111");
        page.getControl("tbmain").itemClick("submit", "donothing_submit");

        assertTrue(page.isClosed());
        // Resubmitting sets approvestatus back to "10", the value viewApprovalDetails uses for a
        // collect awaiting approval.
        assertEquals("10", BusinessDataServiceHelper.loadSingle(collect, "hom_collect").getString("approvestatus"));
    }

    /** From the onboarding's activity overview the approver opens the approval, marks the phone and rejects it. */
    @Test
    public void approverRejectsAMarkedField() {
        // The current user is the handler, so viewing details opens the approval page as a child
        // of the overview.
        FormView approval = FormHost.child(viewApprovalDetails(RequestContext.get().getCurrUserId()),
            "hom_collectapproveing");
        FormView dyn = FormHost.child(approval, "hom_infogroupdynviewapp");
        // The mark control of a field is keyed "approveon" plus the field id, and marks that field
        // as wrong.
        dyn.getControl("approveon" + PHONE).click();
        // Reject opens hom_approverejectview, and its donothing_ok operation completes the
        // rejection.
        approval.getControl("tbmain").itemClick("approvereject", "donothing_approvereject");
        FormView rejectView = FormHost.child(approval, "hom_approverejectview");
        rejectView.invokeOperation("donothing_ok");

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(collect, "hom_collect");
        // A reject stores approvestatus "30" and a deadline later than now for the collector to
        // resubmit.
        assertEquals("30", stored.getString("approvestatus"));
        assertTrue(stored.getDate("deadline").after(new Date()));
        DynamicObject log = log();
        // The log's operatetype is "1" for reject, "2" for pass and "3" for fail, as the three
        // approval tests show.
        assertEquals("1", log.getString("operatetype"));
        DynamicObject rejected = log.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("联系方式", rejected.getString("infogroupname"));
        // The remark of a marked field is its field name followed by a fixed wording, logged under
        // the name of the field's group.
        assertEquals("手机号码不正确", rejected.getDynamicObjectCollection("subentryentity").get(0).getString("entryremark"));
        DynamicObject contactStatus = groupStatus().getDynamicObjectCollection("infogroupentry").get(0);
        // The contact group's status moves from "1" to "2" and lists PHONE as its marked field.
        assertEquals("2", contactStatus.getString("infogroupstatus"));
        assertEquals(PHONE, contactStatus.getDynamicObjectCollection("subentryentity").get(0).getLong("field.id"));
        // The message comes from template OBD008, saved by viewApprovalDetails, with the bill's
        // name filled in.
        assertEquals("李明，你提交的入职信息被驳回，请修改后重新提交", message().getString("content"));
    }

    /** The approver passes the information: the audit task is done, the bill passed and logged, the candidate told. */
    @Test
    public void approverPasses() {
        // Template OBD006 must exist before the pass for its message to be rendered.
        msgTemplate("OBD006", "信息审核通过", "{hom_onbrdinfo.name}，你提交的入职信息已审核通过");
        FormView approval = FormHost.child(viewApprovalDetails(RequestContext.get().getCurrUserId()),
            "hom_collectapproveing");
        approval.getControl("tbmain").itemClick("approvepass", "donothing_approvepass");

        assertTrue(approval.isClosed());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(collect, "hom_collect");
        assertEquals("20", stored.getString("approvestatus"));
        // Passing records the current user as approvemodifier.
        assertEquals(RequestContext.get().getCurrUserId(), stored.getLong("approvemodifier.id"));
        assertEquals("2", log().getString("operatetype"));
        assertEquals("李明，你提交的入职信息已审核通过", message().getString("content"));
        // the audit task is consented: the activity's staff occupation message goes out
        assertEquals("MP20220926002004", BusinessDataServiceHelper.load("bos_mq_record", "", null)[0].getString("queue"));
    }

    /** The approver fails the information with a reason given in the pop-up; the audit task stays open. */
    @Test
    public void approverFailsWithAReason() {
        msgTemplate("OBD007", "信息审核不通过", "{hom_onbrdinfo.name}，你提交的入职信息审核不通过");
        FormView approval = FormHost.child(viewApprovalDetails(RequestContext.get().getCurrUserId()),
            "hom_collectapproveing");
        approval.getControl("tbmain").itemClick("approvefail", "donothing_approvefail");
        FormView pop = FormHost.child(approval, "hom_approvefailpop");
        // The reason handed back by the pop-up before it closes becomes the log's remark.
        pop.returnDataToParent("学历信息与证书不符");
        pop.close();

        assertTrue(approval.isClosed());
        assertEquals("40", BusinessDataServiceHelper.loadSingle(collect, "hom_collect").getString("approvestatus"));
        assertEquals("3", log().getString("operatetype"));
        assertEquals("学历信息与证书不符", log().getString("remark"));
        assertEquals("李明，你提交的入职信息审核不通过", message().getString("content"));
        // Unlike a pass, a fail writes no MQ record.
        assertEquals(0, BusinessDataServiceHelper.load("bos_mq_record", "", null).length);
    }

    /** The collect list opened from the menu (no type) shows its second tab, the bills waiting to be submitted. */
    @Test
    public void collectListOpensOnTheWaitingBills() {
        // Opened without a type parameter, the list still shows the collect waiting to be
        // submitted.
        FormView tabs = FormHost.open("hom_collectmanagelist", OperationStatus.VIEW);
        ListView list = (ListView) SessionManager.getCurrent().getView(tabs.getShownForms().get(0).getPageId());

        assertEquals("hom_collectmanagesub", list.getBillFormId());
        assertEquals(collect, list.getListData(0, 10).get(0).getLong("id"));
    }

    /** Viewed again from the overview, the failed approval opens on its own page: failed, with its log, no buttons. */
    @Test
    public void overviewOpensTheFailedApproval() {
        msgTemplate("OBD007", "信息审核不通过", "{hom_onbrdinfo.name}，你提交的入职信息审核不通过");
        FormView overview = viewApprovalDetails(RequestContext.get().getCurrUserId());
        FormView approval = FormHost.child(overview, "hom_collectapproveing");
        approval.getControl("tbmain").itemClick("approvefail", "donothing_approvefail");
        FormView pop = FormHost.child(approval, "hom_approvefailpop");
        pop.returnDataToParent("学历信息与证书不符");
        pop.close();
        // Viewing details again after the fail opens hom_collectapprovefail instead of the
        // approval page.
        overview.invokeOperation("view_details");
        FormView failed = FormHost.child(overview, "hom_collectapprovefail");

        // The header child receives the failed-status description as its activitystatusdesc custom
        // parameter.
        assertEquals("审核不通过", FormHost.child(failed, "hom_onbrdactivityhead").getFormShowParameter()
            .getCustomParam("activitystatusdesc"));
        assertNotNull(FormHost.child(failed, "hom_collectlogview"));
        assertFalse(failed.getControl("approvepass").isVisible());
    }

    /** Submitting is refused while a must-input field of a group is empty; nothing goes to the talent file. */
    @Test
    public void submitRefusedWhileAMustInputFieldIsEmpty() {
        FormView page = FormHost.openBill("hom_collectmanagesub", collect, OperationStatus.EDIT);
        // Only EMAIL is filled, and PHONE is the contact group's must-input field, so the submit
        // is refused naming that group; the family group passes because the existing member has a
        // name.
        FormHost.child(page, "hom_infogroupdynview").getModel().setValue("field" + EMAIL, "li@example.com");
        page.getControl("tbmain").itemClick("submit", "donothing_submit");

        assertFalse(page.isClosed());
        assertEquals("以下信息组内存在必填信息为空，请补充：联系方式", last(page).getText());
        // A refused submit writes nothing to hcf_cancontactinfo.
        assertEquals(0, hcf("hcf_cancontactinfo").length);
    }

    /** A group saved on its own keeps a wrong phone number out of the talent file. */
    @Test
    public void groupSaveRefusesAWrongPhone() {
        FormView page = FormHost.openBill("hom_collectmanagesub", collect, OperationStatus.EDIT);
        FormView dyn = FormHost.child(page, "hom_infogroupdynview");
        // A seven-digit phone number is refused by the group's own save button, keyed "savesingle"
        // plus the group number.
        dyn.getModel().setValue("field" + PHONE, "1380000");
        dyn.getControl("savesinglecancontact").click();

        assertEquals("手机号码格式错误，请重新填写;", last(dyn).getText());
        assertEquals(0, hcf("hcf_cancontactinfo").length);
    }

    /** Once the onboarding has ended, the collect page refuses to submit and the talent file keeps the old phone. */
    @Test
    public void endedOnboardingRefusesSubmit() {
        // An existing contact record whose phone must survive the refused submit.
        save("hcf_cancontactinfo", "candidate", candidate, "phone", "13912345678");
        FormView page = FormHost.openBill("hom_collectmanagesub", collect, OperationStatus.EDIT);
        FormHost.child(page, "hom_infogroupdynview").getModel().setValue("field" + PHONE, "13800001111");
        DynamicObject onboarding = BusinessDataServiceHelper.loadSingle(bill, "hom_onbrdinfo");
        // enrollstatus changes from "2" to "3" after the page has opened, so the refusal shows
        // that submit rechecks the stored bill.
        onboarding.set("enrollstatus", "3");
        SaveServiceHelper.save(new DynamicObject[] {onboarding});
        page.getControl("tbmain").itemClick("submit", "donothing_submit");

        assertFalse(page.isClosed());
        assertEquals("该待入职人员入职流程已结束，请核对入职状态", page.getMessages().get(0).getText());
        assertEquals("13912345678", hcf("hcf_cancontactinfo")[0].getString("phone"));
    }

    /** A group of two must-input attachments on the onboarding bill: with both uploaded and saved, the submit goes through. */
    @Test
    public void submitsAGroupWithTwoMustInputAttachments() {
        long report = 1600000000000000001L;
        long xray = 1600000000000000002L;
        DynamicObject physical = save("hom_bdinfogroup", "number", "S009", "name", "体检信息");
        // Attachment fields have fieldtype "2" and map to attachment panels of the hom_onbrdinfo
        // bill rather than to an hcf entity.
        save("hom_infogroupfield", "id", report, "infogroup", physical, "fieldname", "体检报告", "fieldtype", "2",
            "fieldnumber", "attachmentpanel1", "pageid", "hom_onbrdinfo");
        save("hom_infogroupfield", "id", xray, "infogroup", physical, "fieldname", "胸透报告", "fieldtype", "2",
            "fieldnumber", "attachmentpanel2", "pageid", "hom_onbrdinfo");
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("hom_infocollectconfighis");
        group(config, physical, report, xray);
        // group makes only the first field must-input, so the second attachment is set to
        // must-input here as well.
        config.getDynamicObjectCollection("infogroupentity").get(0).getDynamicObjectCollection("infofieldentity").get(1)
            .set("fieldmustinput", true);
        // The collect switches to this template before the page opens, so the page builds only
        // this group.
        useTemplate(config);

        FormView page = FormHost.openBill("hom_collectmanagesub", collect, OperationStatus.EDIT);
        FormView dyn = FormHost.child(page, "hom_infogroupdynview");
        // Each upload passes one attachment map, as built by attachment.
        dyn.getControl("field" + report).upload(new Object[] {attachment("r1", "体检报告.pdf")});
        dyn.getControl("field" + xray).upload(new Object[] {attachment("x1", "胸透报告.pdf")});
        // The group is saved on its own before the page-level submit.
        dyn.getControl("savesingleS009").click();
        page.getControl("tbmain").itemClick("submit", "donothing_submit");

        // The page's messages are the assertion text, shown if the page did not close.
        assertTrue(HomTestData.texts(page).toString(), page.isClosed());
        assertEquals("20", BusinessDataServiceHelper.loadSingle(collect, "hom_collect").getString("collectstatus"));
    }

    /** Only a handler of the approval activity may open it from the overview. */
    @Test
    public void overviewOpensTheApprovalOnlyForItsHandler() {
        // One more than the current user id is a user other than the current one, so the current
        // user is not a handler: the approval page does not open and a message is shown instead.
        FormView overview = viewApprovalDetails(RequestContext.get().getCurrUserId() + 1);

        assertNull(FormHost.child(overview, "hom_collectapproveing"));
        assertEquals("您不是信息审核协作活动的处理人，无法查看详情，请前往入职协作管理处理。", last(overview).getText());
    }

    /**
     * A template with a birthday and a patent's start and end dates: the collector's birthday and a new patent reach
     * the talent file, a patent already there keeps its dates.
     */
    @Test
    public void collectsABirthdayAndPatentTerms() {
        long birthday = InfoGroupFieldConstants.BASE_BIRTHDAY;
        long term = InfoGroupFieldConstants.RSM_PTDATA;
        DynamicObject base = save("hom_bdinfogroup", "number", "canbaseinfo", "name", "基本信息");
        DynamicObject patent = save("hom_bdinfogroup", "number", "rsmpatinv", "name", "专利", "multipleentity", true);
        field(birthday, base, "出生日期", "birthday", "hcf_canbaseinfo");
        // One term field is mapped to ptstartdate, yet the add page offers two controls, the field
        // key plus _ptstartdate and plus _ptendingdate.
        field(term, patent, "专利有效期", "ptstartdate", "hcf_rsmpatinv");
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("hom_infocollectconfighis");
        group(config, base, birthday);
        group(config, patent, term);
        useTemplate(config);
        // An existing patent with id and boid 2001 whose dates must not change after the new
        // patent is submitted.
        save("hcf_rsmpatinv", "id", 2001L, "boid", 2001L, "candidate", candidate, "ptstartdate", "2010-01-01",
            "ptendingdate", "2019-12-31");

        FormView page = FormHost.openBill("hom_collectmanagesub", collect, OperationStatus.EDIT);
        FormView dyn = FormHost.child(page, "hom_infogroupdynview");
        dyn.getModel().setValue("field" + birthday, "1990-05-01");
        dyn.getControl("addentityrsmpatinv").click();
        FormView add = FormHost.child(dyn, "hom_infogroupdataaddmin");
        add.getModel().setValue("field" + term + "_ptstartdate", "2020-01-01");
        add.getModel().setValue("field" + term + "_ptendingdate", "2039-12-31");
        add.getControl("save").click();
        add.close();
        page.getControl("tbmain").itemClick("submit", "donothing_submit");

        assertTrue(page.isClosed());
        assertEquals(HomTestData.date("1990-05-01"), hcf("hcf_canbaseinfo")[0].getDate("birthday"));
        assertEquals(HomTestData.date("2019-12-31"),
            BusinessDataServiceHelper.loadSingle(2001L, "hcf_rsmpatinv").getDate("ptendingdate"));
        // The new patent is the candidate's one record whose id is not 2001.
        DynamicObject added = BusinessDataServiceHelper.load("hcf_rsmpatinv", "",
            new QFilter[] {new QFilter("id", "!=", 2001L)})[0];
        assertEquals(HomTestData.date("2020-01-01"), added.getDate("ptstartdate"));
        assertEquals(HomTestData.date("2039-12-31"), added.getDate("ptendingdate"));
    }

    /**
     * An education row on the add page: its full-time field offers the talent file's options; a row ending before it
     * starts is refused and stays out of the talent file, the row typed right is kept with the option picked.
     */
    @Test
    public void addsAnEducationRowWithItsOptions() {
        long start = InfoGroupFieldConstants.EDU_STARTTIME;
        long end = InfoGroupFieldConstants.EDU_ENDTIME;
        long fullTime = 1249297648691749895L;
        DynamicObject education = save("hom_bdinfogroup", "number", "caneduexp", "name", "教育经历",
            "multipleentity", true);
        field(start, education, "入学时间", "admissiondate", "hcf_caneduexp");
        field(end, education, "毕业时间", "gradutiondate", "hcf_caneduexp");
        field(fullTime, education, "全日制", "isfulltime", "hcf_caneduexp");
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("hom_infocollectconfighis");
        group(config, education, start, end, fullTime);
        useTemplate(config);

        FormView page = FormHost.openBill("hom_collectmanagesub", collect, OperationStatus.EDIT);
        FormView dyn = FormHost.child(page, "hom_infogroupdynview");
        dyn.getControl("addentitycaneduexp").click();
        FormView add = FormHost.child(dyn, "hom_infogroupdataaddmin");
        // The full-time field offers the talent file's options, rendered as value=label pairs.
        assertEquals("[1=是, 0=否]", HomTestData.options(add, "field" + fullTime));
        add.getModel().setValue("field" + start, "2012-09-01");
        // The end date here falls before the start date, so saving is refused with a message and
        // no education record is written.
        add.getModel().setValue("field" + end, "2008-07-01");
        add.getModel().setValue("field" + fullTime, "1");
        add.getControl("save").click();
        assertTrue(HomTestData.texts(add).contains("入学时间:入学时间应早于毕业时间"));
        add.close();
        assertEquals(0, hcf("hcf_caneduexp").length);

        // A fresh pop-up is opened for the correct row because the refused one was closed.
        dyn.getControl("addentitycaneduexp").click();
        add = FormHost.child(dyn, "hom_infogroupdataaddmin");
        add.getModel().setValue("field" + start, "2008-09-01");
        add.getModel().setValue("field" + end, "2012-07-01");
        add.getModel().setValue("field" + fullTime, "1");
        add.getControl("save").click();
        add.close();
        page.getControl("tbmain").itemClick("submit", "donothing_submit");

        assertTrue(page.isClosed());
        assertEquals("1", hcf("hcf_caneduexp")[0].getString("isfulltime"));
    }

    /**
     * The collector has submitted both groups and the workflow has moved on to the approval, handled by the given
     * user; the overview of the onboarding's activities is opened and its approval activity viewed.
     */
    private FormView viewApprovalDetails(long handler) {
        // approvestatus "10" with both groups at status "1" is the submitted state the approval
        // pages expect.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(collect, "hom_collect");
        stored.set("approvestatus", "10");
        SaveServiceHelper.save(new DynamicObject[] {stored});
        DynamicObject status = BusinessDataServiceHelper.newDynamicObject("hom_collectgroupstatus");
        status.set("collectactivity", collect);
        for (long group : new long[] {contactGroup, familyGroup}) {
            DynamicObject row = status.getDynamicObjectCollection("infogroupentry").addNew();
            row.set("infogroup", group);
            row.set("infogroupstatus", "1");
        }
        SaveServiceHelper.save(new DynamicObject[] {status});
        // The reject message template is saved here, so approverRejectsAMarkedField needs none of
        // its own.
        msgTemplate("OBD008", "信息审核驳回", "{hom_onbrdinfo.name}，你提交的入职信息被驳回，请修改后重新提交");
        DynamicObject activity = save("hrcs_activity", "id", ActivityNumberEnum.INFOAUDIT.getId(), "name", "信息审核");
        // The handler becomes the only handler of the instance, which decides whether the current
        // user may open the approval; taskstatus is "2".
        DynamicObject instance = save("hrcs_activityins", "activity", activity, "handlers", new Object[] {handler},
            "taskstatus", "2", "createtime", new Date());
        DynamicObject overview = BusinessDataServiceHelper.newDynamicObject("hom_activityoverview");
        overview.set("onbrd", bill);
        DynamicObject row = overview.getDynamicObjectCollection("entryentity").addNew();
        row.set("activity", activity);
        row.set("activityins", instance);
        // bindbizbillid links the overview row to the collect, so viewing details opens that
        // collect's approval.
        row.set("bindbizbillid", collect);
        SaveServiceHelper.save(new DynamicObject[] {overview});
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("hom_activityoverview");
        parameter.setPkId(overview.getPkValue());
        parameter.setCustomParam("onbrdid", bill);
        FormView overviewView = FormHost.open(parameter);
        // view_details opens the approval page as a child of the overview, or posts a message when
        // the current user is not a handler.
        overviewView.invokeOperation("view_details");
        return overviewView;
    }

    private DynamicObject[] hcf(String entity) {
        // Loads every record of the entity for the candidate; tests index the array, relying on
        // its load order.
        return BusinessDataServiceHelper.load(entity, "", new QFilter[] {new QFilter("candidate", "=", candidate)});
    }

    private DynamicObject log() {
        // Returns the first log of the collect; each test that reads it produces a single approval
        // action.
        return BusinessDataServiceHelper.load("hom_collectlog", "",
            new QFilter[] {new QFilter("collectactivity", "=", collect)})[0];
    }

    private static DynamicObject message() {
        // With no filter this loads every message record and returns the first; tests expect one
        // message.
        return BusinessDataServiceHelper.load("bos_msg_record", "", null)[0];
    }

    private static void msgTemplate(String number, String name, String content) {
        // A text-message template on the hom_onbrdinfo entity; content is put into JSON without
        // escaping, so it must not contain double quotes.
        save("msg_template", "number", number, "name", name, "msgchannel", "sms", "msgentity",
            new DynamicObject(new DynamicObjectType("bos_entityobject"), "hom_onbrdinfo"),
            "msgtemplate", "{\"smscontent\":\"" + content + "\"}");
    }

    private DynamicObject groupStatus() {
        return BusinessDataServiceHelper.load("hom_collectgroupstatus", "",
            new QFilter[] {new QFilter("collectactivity", "=", collect)})[0];
    }

    private static Map<String, Object> attachment(String uid, String name) {
        // Keys of one uploaded file; the url is built from the uid, so "r1" gives "/tempfile/r1".
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("uid", uid);
        attachment.put("name", name);
        attachment.put("url", "/tempfile/" + uid);
        attachment.put("size", 1024);
        attachment.put("type", "pdf");
        return attachment;
    }

    private static ViewMessage last(FormView view) {
        // Returns the newest message; a view with no messages makes get(-1) throw.
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    private static void field(long id, DynamicObject group, String name, String number, String page) {
        // Fieldtype "0" is used for every field built here; the attachment fields in their own
        // test use "2".
        save("hom_infogroupfield", "id", id, "infogroup", group, "fieldname", name, "fieldtype", "0",
            "fieldnumber", number, "pageid", page);
    }

    /** The collect is filled after the given template from now on. */
    private void useTemplate(DynamicObject config) {
        // The template is saved first so it has the id the collect is then pointed at.
        SaveServiceHelper.save(new DynamicObject[] {config});
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(collect, "hom_collect");
        stored.set("collectconfighis", config.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] {stored});
    }

    /** A group of the template; its first field must be filled, every field may be marked by the approver. */
    private static void group(DynamicObject config, DynamicObject group, long... fields) {
        DynamicObject row = config.getDynamicObjectCollection("infogroupentity").addNew();
        row.set("infogroup", group);
        row.set("infogroupname", group.getString("name"));
        // Every group built here is marked must-input.
        row.set("infogroupmustinput", true);
        for (long field : fields) {
            DynamicObject fieldRow = row.getDynamicObjectCollection("infofieldentity").addNew();
            fieldRow.set("field", field);
            // Compared by id, so a field listed twice as the first id is must-input both times;
            // with no fields the loop does not run and fields[0] is never read.
            fieldRow.set("fieldmustinput", field == fields[0]);
            fieldRow.set("fieldapprove", true);
        }
    }

    private static DynamicObject save(String entity, Object... values) {
        // values alternate property name and value; an odd count throws at values[i + 1], and a
        // name that is not a String throws on the cast.
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            data.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {data});
        return data;
    }
}
