package kd.hr.hom.formplugin.web.personmange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.ViewMessage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * J01: an onboarding bill is created, edited and saved on the handling page (hom_persononbrdhandlebody) that
 * embeds the bill form hom_onbrdinfo; the blacklist and the former-employee (re-entry) checks guard it.
 */
public class OnbrdInfoEditTest {

    private static final String ID_CARD = "440305199003071236";

    private Object snapshot;
    private long org;
    private DynamicObject adminOrg;
    private DynamicObject position;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        DynamicObject codeRule = BusinessDataServiceHelper.newDynamicObject("bos_coderule");
        codeRule.set("bizobject", "hom_onbrdbillbase");
        codeRule.set("prefix", "RZ-");
        codeRule.set("seriallength", 5);
        save(codeRule);
        save(baseData("bos_devportal_bizapp", null, "hom", "入职管理"));
        save(baseData("hbss_credentialstype", 1010L, "1010", "中国居民身份证"));
        save(baseData("hbss_sex", 1010L, "1010", "男"));
        org = (Long) save(baseData("bos_org", null, "HN01", "华南科技有限公司")).getPkValue();
        adminOrg = baseData("haos_adminorghr", null, "HN01-RD", "研发部");
        adminOrg.set("org", org);
        save(adminOrg);
        position = baseData("hbpm_positionhr", null, "HN01-RD-JAVA", "Java 开发工程师");
        position.set("adminorg", adminOrg);
        save(position);
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    @Test
    public void createsEditsAndSavesABill() throws Exception {
        FormView body = openNewBill();
        // The licence check of the new-bill page refuses: its message is shown (answering it closes the page).
        assertEquals(ViewMessage.Kind.CONFIRM, body.getMessages().get(0).getKind());
        FormView bill = fillIn(FormHost.child(body, "hom_onbrdinfo"));
        body.invokeOperation("btn_billsave");

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getModel().getDataEntity().getPkValue(),
            "hom_onbrdinfo");
        assertTrue(saved.getString("billno").startsWith("RZ-"));
        assertEquals("1", saved.getString("enrollstatus"));
        assertEquals("男", saved.getString("gender.name"));
        DynamicObject candidate = BusinessDataServiceHelper.loadSingle(saved.getLong("candidate.id"), "hcf_candidate");
        assertEquals("李明", candidate.getString("name"));
        assertEquals(ID_CARD, BusinessDataServiceHelper.loadSingle("hcf_cancre", "number",
            new QFilter[] {new QFilter("candidate", "=", candidate.getPkValue())}).getString("number"));
        // The page reloads the saved bill: its head shows the bill, as does the candidate's information page.
        FormView reloaded = FormHost.child(body, "hom_persononbrdhandlebody");
        Label billNo = FormHost.child(reloaded, "hom_onbrddetailhead").getControl("view_billno");
        assertEquals(saved.getString("billno"), billNo.getText());

        FormShowParameter info = new FormShowParameter();
        info.setFormId("hom_persononbrdinfobody");
        info.setCustomParam("onbrdid", saved.getPkValue());
        info.setCustomParam("candidateid", String.valueOf(candidate.getPkValue()));
        Label name = FormHost.child(FormHost.open(info), "hom_onbrdpersoninfohead").getControl("name");
        assertEquals("李明", name.getText());

        reloaded.invokeOperation("modify");
        FormView edit = FormHost.child(reloaded, "hom_onbrdinfo");
        assertEquals(OperationStatus.EDIT, edit.getFormShowParameter().getStatus());
        edit.getModel().setValue("phone", "13800001111");
        reloaded.invokeOperation("btn_billsave");
        assertEquals("13800001111", BusinessDataServiceHelper.loadSingle(saved.getPkValue(), "hom_onbrdinfo")
            .getString("phone"));
    }

    @Test
    public void blacklistedCandidateIsRefused() throws Exception {
        blacklist("ecertificatetypecheck");
        FormView body = openNewBill();
        fillIn(FormHost.child(body, "hom_onbrdinfo"));
        body.invokeOperation("btn_billsave");

        assertEquals(0, BusinessDataServiceHelper.load("hom_onbrdinfo", "id", new QFilter[0]).length);
        FormShowParameter confirm = lastShown(body);
        assertEquals("hom_blacklistvalidconfirm", confirm.getFormId());
        assertEquals("1", confirm.getCustomParam("validLevel"));
        for (ViewMessage message : body.getMessages()) {
            assertFalse("inblacklist".equals(message.getText()));
        }
    }

    @Test
    public void warnedCandidateIsSavedWhenTheUserIgnoresTheHit() throws Exception {
        long hit = blacklist("wcertificatetypecheck");
        FormView body = openNewBill();
        FormView bill = fillIn(FormHost.child(body, "hom_onbrdinfo"));
        FormView confirm = FormHost.child(bill, "hom_blacklistvalidconfirm");
        assertEquals("2", confirm.getFormShowParameter().getCustomParam("validLevel"));
        Map<String, String> answer = new HashMap<>();
        answer.put("btnKey", "btnok");
        answer.put("blackListId", String.valueOf(hit));
        answer.put("ignorereason", "已核实非同一人");
        confirm.returnDataToParent(answer);
        confirm.close();
        body.invokeOperation("btn_billsave");

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getModel().getDataEntity().getPkValue(),
            "hom_onbrdinfo");
        assertEquals("1", saved.getString("passblackliststatus"));
        assertEquals("已核实非同一人", saved.getString("ignorereason"));
    }

    @Test
    public void formerEmployeeIsSentToReentry() throws Exception {
        DynamicObject person = baseData("hrpi_person", null, "P001", "李明");
        person.set("personindexid", 7001L);
        save(person);
        DynamicObject cert = BusinessDataServiceHelper.newDynamicObject("hrpi_percre");
        cert.set("person", person);
        cert.set("credentialstype", 1010L);
        cert.set("number", ID_CARD);
        save(cert);
        DynamicObject quit = baseData("hbss_laborrelstatus", null, "1030", "离职");
        quit.set("labrelstatusprd", save(baseData("hbss_labrelstatusprd", 1020L, "1020", "离职")));
        save(quit);
        DynamicObject employee = save(baseData("hrpi_employee", null, "E001", "李明"));
        DynamicObject empentrel = BusinessDataServiceHelper.newDynamicObject("hrpi_empentrel");
        empentrel.set("person", person);
        empentrel.set("employee", employee);
        empentrel.set("laborrelstatus", quit);
        save(empentrel);

        FormView body = openNewBill();
        FormView bill = fillIn(FormHost.child(body, "hom_onbrdinfo"));

        assertTrue(body.isClosed());
        FormShowParameter reentry = lastShown(bill);
        assertEquals("hom_persononbrdhandlebody", reentry.getFormId());
        assertEquals("2", reentry.getCustomParam("viewtype"));
        assertEquals(Long.valueOf(7001L), reentry.getCustomParam("personindexid"));
        FormView reentryBill = FormHost.child(FormHost.child(bill, "hom_persononbrdhandlebody"), "hom_onbrdinfo");
        assertEquals(employee.getPkValue(), reentryBill.getModel().getDataEntity().getLong("personfield.id"));
    }

    /** The hom app's blacklist check on with the check of that key, and the candidate's ID card on the blacklist. */
    private long blacklist(String checkKey) {
        appParam("enableblacklistvalid");
        appParam(checkKey);
        DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("hrpi_blacklist");
        entry.set("name", "李明");
        entry.set("cardtype", 1010L);
        entry.set("cardnumber", ID_CARD);
        entry.set("toreason", "违纪");
        return (Long) save(entry).getPkValue();
    }

    private static void appParam(String key) {
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("bos_appparameter");
        param.set("appid", "1WXB5G9/BL46");
        param.set("org", 0L);
        param.set("paramkey", key);
        param.set("paramvalue", Boolean.TRUE);
        save(param);
    }

    private static FormShowParameter lastShown(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    private FormView openNewBill() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hom_persononbrdhandlebody");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParam("onbrdid", "0");
        parameter.setCustomParam("candidateid", "0");
        return FormHost.open(parameter);
    }

    private FormView fillIn(FormView bill) throws Exception {
        bill.getModel().setValue("name", "李明");
        bill.getModel().setValue("phone", "13912345678");
        bill.getModel().setValue("certificatenumber", ID_CARD);
        bill.getModel().setValue("org", org);
        bill.getModel().setValue("aadminorg", adminOrg.getPkValue());
        bill.getModel().setValue("aposition", position.getPkValue());
        bill.getModel().setValue("effectdatebak", new SimpleDateFormat("yyyy-MM-dd").parse("2025-09-01"));
        return bill;
    }

    private static DynamicObject baseData(String entity, Long id, String number, String name) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        if (id != null) {
            data.set("id", id);
        }
        data.set("number", number);
        data.set("name", name);
        data.set("enable", "1");
        data.set("status", "C");
        return data;
    }

    private static DynamicObject save(DynamicObject data) {
        SaveServiceHelper.save(new DynamicObject[] {data});
        return data;
    }
}
