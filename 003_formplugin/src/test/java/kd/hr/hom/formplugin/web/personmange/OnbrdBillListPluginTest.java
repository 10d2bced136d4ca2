package kd.hr.hom.formplugin.web.personmange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.ViewMessage;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hom.business.application.onbrd.IOnbrdBreakupAppService;
import kd.hr.hom.common.enums.OnbrdStatusEnum;

/**
 * J02: from the onboarding list a bill's handling page is opened, where onboarding is started or broken up.
 */
public class OnbrdBillListPluginTest {

    private Object snapshot;
    private DynamicObject bill;

    @Before
    public void setUp() throws Exception {
        snapshot = DataStore.snapshot();
        save(baseData("bos_devportal_bizapp", null, "hom", "入职管理"));
        DynamicObject idCard = save(baseData("hbss_credentialstype", 1010L, "1010", "中国居民身份证"));
        DynamicObject org = save(baseData("bos_org", null, "HN01", "华南科技有限公司"));
        DynamicObject adminOrg = baseData("haos_adminorghr", null, "HN01-RD", "研发部");
        adminOrg.set("org", org);
        save(adminOrg);
        DynamicObject position = baseData("hbpm_positionhr", null, "HN01-RD-JAVA", "Java 开发工程师");
        position.set("adminorg", adminOrg);
        save(position);
        DynamicObject candidate = save(baseData("hcf_candidate", null, "000001", "李明"));
        bill = BusinessDataServiceHelper.newDynamicObject("hom_onbrdinfo");
        bill.set("billno", "RZ-00001");
        bill.set("viewtype", "1");
        bill.set("name", "李明");
        bill.set("phone", "13912345678");
        bill.set("candidate", candidate);
        bill.set("candidatenumber", "000001");
        bill.set("certificatetype", idCard);
        bill.set("certificatenumber", "440305199003071236");
        bill.set("org", org);
        bill.set("aadminorg", adminOrg);
        bill.set("aposition", position);
        bill.set("effectdate", new SimpleDateFormat("yyyy-MM-dd").parse("2025-09-01"));
        bill.set("validuntil", new SimpleDateFormat("yyyy-MM-dd").parse("2025-12-31"));
        DynamicObject workplace = save(baseData("hbss_workplace", null, "SZ", "深圳"));
        bill.set("baselocation", workplace);
        bill.set("contractlocation", workplace);
        bill.set("onbrdtype", save(baseData("hbss_onboardtype", 1010L, "1010", "社会招聘")));
        bill.set("affaction", save(baseData("hpfs_chgaction", null, "1010_S", "入职")));
        bill.set("laborreltype", save(baseData("hbss_laborreltype", null, "1010", "全职")));
        bill.set("laborrelstatus", save(baseData("hbss_laborrelstatus", null, "1010", "试用")));
        bill.set("postype", save(baseData("hbss_postype", null, "1010", "主任职")));
        bill.set("empgroup", save(baseData("hbss_empgroup", 1010L, "1010", "正式员工")));
        save(bill);
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    @Test
    public void startsOnboardingFromTheList() {
        FormView body = openFromList();
        body.invokeOperation("startupflow");
        ViewMessage confirm = lastMessage(body);
        assertEquals("已满足启动条件，可启动入职流程，请确认是否继续？", confirm.getText());
        body.answerConfirm(confirm, MessageBoxResult.Yes);

        DynamicObject process = BusinessDataServiceHelper.loadSingle("wf_processinstance", "entitynumber,operation,status",
            new QFilter[] {new QFilter("businesskey", "=", String.valueOf(bill.getPkValue()))});
        assertEquals("hom_onbrdinfo", process.getString("entitynumber"));
        assertEquals("running", process.getString("status"));
        assertEquals(String.valueOf(bill.getPkValue()),
            FormHost.child(body, "hom_persononbrdhandlebody").getFormShowParameter().getCustomParam("onbrdid"));
    }

    @Test
    public void billWithoutItsStartFieldsDoesNotStart() {
        bill.set("validuntil", null);
        bill.set("baselocation", null);
        save(bill);
        FormView body = openFromList();
        body.invokeOperation("startupflow");

        Map<String, Object> message = clientAction(body, "showMessage");
        assertEquals("不满足启动条件", message.get("msg"));
        assertTrue(((String) message.get("detail")).contains("常驻工作地"));
        assertTrue(((String) message.get("detail")).contains("入职有效期"));
        assertEquals(0, BusinessDataServiceHelper.load("wf_processinstance", "id", new QFilter[0]).length);
    }

    @Test
    public void breaksUpOnboarding() {
        bill.set("enrollstatus", "2");
        save(bill);
        FormView body = openFromList();
        body.invokeOperation("breakup");
        FormView breakup = FormHost.child(body, "hom_onbrdbreakup");
        // The break-up page (its plug-in is not part of the app) checks the reason, breaks up and closes.
        List<Object> billIds = breakup.getFormShowParameter().getCustomParam("breakup_onbrd_person_ids");
        assertEquals(Arrays.asList(bill.getPkValue()), billIds);
        DynamicObject input = BusinessDataServiceHelper.newDynamicObject("hom_onbrdbreakup");
        assertEquals(1, IOnbrdBreakupAppService.getInstance().validateBreakupData(billIds, input).size());
        DynamicObject type = save(baseData("hom_breakuptype", null, "01", "候选人放弃"));
        DynamicObject reason = save(baseData("hom_breakupreason", null, "0101", "薪资不满意"));
        input.set("breakuptype", type);
        input.set("breakupreason", reason);
        assertTrue(IOnbrdBreakupAppService.getInstance().validateBreakupData(billIds, input).isEmpty());
        assertTrue(IOnbrdBreakupAppService.getInstance().doSomethingsWithBreakup(billIds, type, reason, "另有offer", null));
        breakup.close();

        DynamicObject broken = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "hom_onbrdinfo");
        assertEquals(OnbrdStatusEnum.BREAK_UP.getValue(), broken.getString("enrollstatus"));
        assertEquals("另有offer", broken.getString("breakupremarks"));
        assertNotNull(broken.getDate("breakupdate"));
        // The candidate is kept in the talent pool from the break-up on; the page reloads the bill.
        DynamicObject candidate = BusinessDataServiceHelper.loadSingle(bill.getLong("candidate.id"), "hcf_candidate");
        assertEquals(broken.getDate("breakupdate"), candidate.getDate("preservestartdate"));
        assertEquals("hom_persononbrdhandlebody", lastShown(body).getFormId());
    }

    private static FormShowParameter lastShown(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    private static ViewMessage lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> clientAction(FormView view, String name) {
        for (Object action : view.getService(IClientViewProxy.class).getActionResult()) {
            if (name.equals(((Map<String, Object>) action).get("a"))) {
                return (Map<String, Object>) ((Map<String, Object>) action).get("p");
            }
        }
        return null;
    }

    private FormView openFromList() {
        ListView list = (ListView) FormHost.open("hom_personwaitstart", OperationStatus.VIEW);
        list.clickHyperLink("name", 0, bill.getPkValue());
        FormView body = FormHost.child(list, "hom_persononbrdhandlebody");
        assertNotNull(body);
        return body;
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
