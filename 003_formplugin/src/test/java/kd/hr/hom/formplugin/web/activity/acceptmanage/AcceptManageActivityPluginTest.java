/*
 * Drives the acceptance pages end to end against a data store that each test snapshots and
 * restores. setUp saves a candidate, an onboarding bill, a prior-work record, an info group with a
 * photo field and a resignation attachment field, a collect config whose two field rows both
 * require recheck, a collect record linking bill and config, and two SMS templates. Each test then
 * opens the acceptance from the approval hyperlink, directly or from a list. It finds the
 * per-field detail subforms through detail, sets their radio marks and invokes a button. It then
 * checks the collect record's acceptstatus, the saved detail records and the sent message.
 */
package kd.hr.hom.formplugin.web.activity.acceptmanage;

import static kd.hr.hom.formplugin.HomTestData.last;
import static kd.hr.hom.formplugin.HomTestData.lastMessage;
import static kd.hr.hom.formplugin.HomTestData.records;
import static kd.hr.hom.formplugin.HomTestData.save;
import static kd.hr.hom.formplugin.HomTestData.smsTemplate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.ViewMessage;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The acceptance of the collected materials: the photo and the resignation certificate are checked one by one.
 */
public class AcceptManageActivityPluginTest {

    private static final long PHOTO = 1333291938488558593L;
    private static final long RESIGNATION = 1371742664319348736L;

    /**
     * Store state taken before setUp writes anything; tearDown hands it back so each test works
     * only on the data its own setUp saved.
     */
    private Object snapshot;
    /**
     * Ids of the onboarding bill and the collect record: collect is the pk every acceptance form
     * opens on, bill is the key of the saved detail records and of the enrollment status.
     */
    private long bill;
    private long collect;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        long candidate = save("hcf_candidate", "number", "C001", "name", "李明").getLong("id");
        // The picturefield value is what the photo subform must show in imageap; enrollstatus "2"
        // is a status the list fail operation accepts, unlike "3" in the last test.
        bill = save("hom_onbrdinfo", "name", "李明", "candidate", candidate, "picturefield", "/hom/photo/liming.jpg",
            "enrollstatus", "2").getLong("id");
        // This row's unitname is put in front of the resignation field's name, both in the
        // attachment label and in the saved fieldname.
        save("hcf_canprework", "candidate", candidate, "unitname", "星河科技");
        DynamicObject group = save("hom_bdinfogroup", "number", "canbaseinfo", "name", "基本信息");
        save("hom_infogroupfield", "id", PHOTO, "infogroup", group, "fieldname", "照片", "fieldtype", "1",
            "fieldnumber", "picturefield", "pageid", "hom_onbrdbillbase");
        save("hom_infogroupfield", "id", RESIGNATION, "infogroup", group, "fieldname", "离职证明", "fieldtype", "2",
            "fieldnumber", "attachmentpanelap", "pageid", "hcf_canprework");
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("hom_infocollectconfighis");
        config.set("name", "标准采集模板");
        DynamicObject row = config.getDynamicObjectCollection("infogroupentity").addNew();
        row.set("infogroup", group);
        // One recheck row per field, photo first, so the acceptance shows two detail subforms; the
        // tests expect index 0 to be the photo and index 1 the resignation certificate.
        for (long field : new long[] {PHOTO, RESIGNATION}) {
            DynamicObject fieldRow = row.getDynamicObjectCollection("infofieldentity").addNew();
            fieldRow.set("field", field);
            fieldRow.set("fieldrecheck", true);
            fieldRow.set("fieldrecheckstand", "清晰可辨");
        }
        // Saved before the collect record, which refers to the config by its id.
        save(config);
        // acceptstatus starts at "10", the value the tests expect to remain until a pass or fail
        // succeeds.
        collect = save("hom_collect", "onboard", bill, "collectconfighis", config.getLong("id"), "templateresult", "1",
            "collectstatus", "20", "approvestatus", "20", "acceptstatus", "10").getLong("id");
        // OBD018 holds the text the pass test finds in the sent message record; OBD019 holds the
        // failure text.
        template("OBD018", "你的入职资料已验收通过");
        template("OBD019", "你的入职资料验收未通过");
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    /** From the passed approval the checker opens the acceptance, passes both materials and the acceptance. */
    @Test
    public void checkerPassesTheMaterials() {
        // Opened read-only from the approval pass page; its hyperlink opens the acceptance as a
        // child view, and the success message lands back on this parent.
        FormView approval = FormHost.openBill("hom_collectapprovepass", collect, OperationStatus.VIEW);
        approval.getControl("hyperlink").click();
        FormView acceptance = FormHost.child(approval, "hom_acceptmanageing");
        FormView photo = detail(acceptance, 0);
        FormView resignation = detail(acceptance, 1);
        assertEquals("照片", ((Label) photo.getControl("imglabel")).getText());
        assertEquals("/hom/photo/liming.jpg", photo.getModel().getValue("imageap"));
        assertEquals("星河科技离职证明", ((Label) resignation.getControl("attachlabel")).getText());
        // Both marks set to "1" so no material is failed and btn_pass goes through without the
        // confirmation seen in the next test.
        photo.getModel().setValue("imgradiogroup", "1");
        resignation.getModel().setValue("attachradiogroup", "1");
        acceptance.invokeOperation("btn_pass");

        assertTrue(acceptance.isClosed());
        assertEquals("操作成功!", lastMessage(approval));
        // After the pass, acceptstatus is "20" and one detail record per field is saved for the
        // bill in config order. The OBD018 text is also sent with the candidate name filled into
        // {hom_onbrdinfo.name}.
        assertEquals("20", BusinessDataServiceHelper.loadSingle(collect, "hom_collect").getString("acceptstatus"));
        DynamicObject[] records = details();
        assertEquals(2, records.length);
        assertEquals(String.valueOf(PHOTO), records[0].getString("fieldkey"));
        assertEquals("1", records[0].getString("ispass"));
        assertEquals("星河科技离职证明", records[1].getString("fieldname"));
        assertEquals("1", records[1].getString("ispass"));
        DynamicObject message = records("bos_msg_record")[0];
        assertEquals("李明，你的入职资料已验收通过", message.getString("content"));
    }

    /** Marks saved halfway come back when the acceptance is opened again; passing with a failed one asks first. */
    @Test
    public void savedMarksComeBackAndAFailedOneIsConfirmed() {
        FormView acceptance = FormHost.openBill("hom_acceptmanageing", collect, OperationStatus.EDIT);
        detail(acceptance, 0).getModel().setValue("imgradiogroup", "0");
        // btn_save only stores the marks, so acceptstatus stays "10".
        acceptance.invokeOperation("btn_save");
        assertEquals("10", BusinessDataServiceHelper.loadSingle(collect, "hom_collect").getString("acceptstatus"));

        // A fresh view of the same collect reads the saved "0" mark back into the photo subform.
        FormView again = FormHost.openBill("hom_acceptmanageing", collect, OperationStatus.EDIT);
        assertEquals("0", detail(again, 0).getModel().getValue("imgradiogroup"));
        // With a "0" mark, btn_pass only raises a confirmation and leaves the status at "10";
        // answering Yes completes the pass.
        again.invokeOperation("btn_pass");
        ViewMessage confirm = last(again);
        assertEquals("检测到有标记不合格的资料，请确认验收通过？", confirm.getText());
        assertEquals("10", BusinessDataServiceHelper.loadSingle(collect, "hom_collect").getString("acceptstatus"));
        again.answerConfirm(confirm, MessageBoxResult.Yes);
        assertEquals("20", BusinessDataServiceHelper.loadSingle(collect, "hom_collect").getString("acceptstatus"));
    }

    /** Once passed, the list of all acceptances opens it on its pass page: the marks shown, no pass button. */
    @Test
    public void passedAcceptanceOpensOnItsPassPage() {
        FormView acceptance = FormHost.openBill("hom_acceptmanageing", collect, OperationStatus.EDIT);
        detail(acceptance, 0).getModel().setValue("imgradiogroup", "1");
        detail(acceptance, 1).getModel().setValue("attachradiogroup", "1");
        acceptance.invokeOperation("btn_pass");
        // Clicking the first row's onboard name in the list of all acceptances opens the passed
        // record on hom_acceptmanagepass, not on the editing page.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("hom_acceptmanageall");
        ListView list = (ListView) FormHost.open(parameter);
        list.clickHyperLink("onboard.name", 0, list.getListData(0, 10).get(0).getPkValue());
        FormView passed = FormHost.child(list, "hom_acceptmanagepass");

        assertEquals("1", detail(passed, 1).getModel().getValue("attachradiogroup"));
        assertFalse(passed.getControl("btn_pass").isVisible());
    }

    /** The list fails the acceptance of waiting persons, but not of those already onboarded. */
    @Test
    public void listFailsTheAcceptanceUnlessOnboarded() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("hom_acceptmanageing");
        ListView list = (ListView) FormHost.open(parameter);
        // The row is selected before enrollstatus changes, and the check runs when the operation
        // runs, so the status saved at that moment decides.
        list.setSelectedRows(collect);
        DynamicObject onboarded = BusinessDataServiceHelper.loadSingle(bill, "hom_onbrdinfo");
        // With status "3", btn_unpass_list refuses with a message and acceptstatus stays "10";
        // back at "2", the same operation sets it to "30".
        onboarded.set("enrollstatus", "3");
        save(onboarded);
        list.invokeOperation("btn_unpass_list");
        assertEquals("不可操作入职状态=已入职/入职终止的数据，请仔细核对", list.getMessages().get(0).getText());
        assertEquals("10", BusinessDataServiceHelper.loadSingle(collect, "hom_collect").getString("acceptstatus"));

        onboarded.set("enrollstatus", "2");
        save(onboarded);
        list.invokeOperation("btn_unpass_list");
        assertEquals("30", BusinessDataServiceHelper.loadSingle(collect, "hom_collect").getString("acceptstatus"));
    }

    /**
     * Returns the view of the detail subform whose custom param index matches, looked up in the
     * current session. Gives null when no such subform was shown, so a wrong index fails later in
     * the caller.
     */
    private static FormView detail(FormView acceptance, int index) {
        for (FormShowParameter shown : acceptance.getShownForms()) {
            if ("hom_acceptmanagedetail".equals(shown.getFormId()) && String.valueOf(index).equals(shown.getCustomParam("index"))) {
                return (FormView) SessionManager.getCurrent().getView(shown.getPageId());
            }
        }
        return null;
    }

    private DynamicObject[] details() {
        // Loads all acceptance detail records for the bill; the pass test reads them in config
        // order.
        return BusinessDataServiceHelper.load("hom_acceptmanagedetail", "",
            new QFilter[] {new QFilter("onboard", "=", bill)});
    }

    /** The SMS the candidate gets when the acceptance passes or fails. */
    private static void template(String number, String text) {
        // Content is the name placeholder, a comma and the text, e.g. OBD018 becomes
        // "{hom_onbrdinfo.name}，" plus its text, which the pass test sees with the name filled in.
        smsTemplate(number, text, "hom_onbrdinfo", "{\"smscontent\":\"{hom_onbrdinfo.name}，" + text + "\"}");
    }
}
