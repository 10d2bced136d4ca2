/*
 * Tests the send-invitation operation on onboarding invitations, from the invitation list and from
 * the invitation bill. setUp takes a DataStore snapshot, then saves the rows every test shares: an
 * enabled e-mail channel, an organisation, the SMS template, a welcome letter and a login scheme.
 * tearDown restores the snapshot, so no test sees another's rows. Each test saves its SMS channel
 * through smsChannel and its invitation through invite. It then opens the list (openList) or the
 * bill and invokes sendinvite. The checks read the bos_msg_record and bos_email_record rows the
 * send wrote, the view's last message and the reloaded invitation.
 */
package kd.hr.hom.formplugin.web.invite;

import static kd.hr.hom.formplugin.HomTestData.last;
import static kd.hr.hom.formplugin.HomTestData.only;
import static kd.hr.hom.formplugin.HomTestData.records;
import static kd.hr.hom.formplugin.HomTestData.reload;
import static kd.hr.hom.formplugin.HomTestData.save;
import static kd.hr.hom.formplugin.HomTestData.smsTemplate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.ViewMessage;
import kd.bos.mvc.list.ListView;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.activity.IActivityManageService;

/**
 * The onboarding invitation is sent (SMS through the message centre, welcome letter by e-mail) from the
 * invitation list and the invitation bill, with the texts computed from the message template and the bill.
 */
public class OnbrdInviteOperateListPluginTest {

    /**
     * Opaque DataStore state taken before each test; restoring it in tearDown throws away every
     * row the test saved.
     */
    private Object snapshot;
    private DynamicObject org;
    /**
     * The template's sms content has the placeholders {hom_onbrdbilltpl.name} and
     * {hom_onbrdbilltpl.billno}, filled from the onboarding bill that onbrd saves; the first test
     * checks the filled text.
     */
    private DynamicObject smsTemplate;
    private DynamicObject letter;
    private DynamicObject loginScheme;

    @Before
    public void setUp() {
        // The snapshot is taken before any save, so the shared rows below are also removed after
        // each test.
        snapshot = DataStore.snapshot();
        save("bos_devportal_bizapp", "number", "hom");
        // The e-mail channel is saved once for all tests, while the SMS channel is saved per test
        // so that one test can leave it unconfigured.
        save("msg_channel", "number", "email", "enable", true, "smtphost", "smtp.example.com", "smtpport", "25",
            "username", "hr", "password", "secret", "fromaccount", "hr@example.com");
        org = save("bos_org", "number", "HN01", "name", "华南科技有限公司");
        smsTemplate = smsTemplate("HOM_INVITE", "入职邀约", "hom_onbrdbilltpl", "{\"sms\":{\"title\":\"入职邀约\",\"content\":"
            + "\"{hom_onbrdbilltpl.name}您好，您的入职单{hom_onbrdbilltpl.billno}已生成，请登录填写资料。\"}}");
        // The welcome letter's {url} placeholder is replaced by the onboarding bill's url field,
        // as the first test's mail content shows.
        letter = save("hom_welcomeletter", "mailtitle", "欢迎加入华南科技", "welcomecontent_tag", "<p>登录：{url}</p>");
        loginScheme = save("hbss_loginconfig", "number", "LOGIN01");
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    /**
     * An invitation not yet sent (sendstatus "0") for an onboarding bill with enrollstatus "2"
     * produces exactly one SMS record and one e-mail record, and the invitation's sendstatus
     * becomes "1".
     */
    @Test
    public void listSendsInvitationSmsAndWelcomeLetter() {
        smsChannel(true);
        DynamicObject invite = invite("2", "0", letter);
        ListView list = openList(invite);

        // The list reports that the invitation was sent successfully.
        assertEquals("发送邀约成功", last(list).getText());
        DynamicObject sms = only("bos_msg_record");
        assertEquals("sms", sms.getString("notifytype"));
        assertEquals("HOM_INVITE", sms.getString("templatenumber"));
        // The SMS text is the template content with the onboarding bill's name and bill number
        // RZ-00001 substituted.
        assertEquals("李明您好，您的入职单RZ-00001已生成，请登录填写资料。", sms.getString("content"));
        // The SMS record's params carry the recipient's phone number.
        assertTrue(sms.getString("params").contains("13912345678"));
        DynamicObject mail = only("bos_email_record");
        assertEquals("liming@example.com", mail.getString("receiver"));
        assertEquals("欢迎加入华南科技", mail.getString("title"));
        assertEquals("<p>登录：https://hom.example.com/login</p>", mail.getString("content"));
        assertEquals("1", reload(invite).getString("sendstatus"));
    }

    /** With the SMS whitelist on, the invitation goes only to the listed e-mail, not to the unlisted phone. */
    @Test
    public void whitelistKeepsUnlistedPhoneOutOfTheSms() {
        smsChannel(true);
        // The switch is stored as the text "true" in businessvalue, and the second row holds the
        // listed address.
        save("hpfs_devparamconfig", "businesskey", "sms_whitelist_enable", "businessvalue", "true");
        save("hpfs_devparamconfig", "businesskey", "sms_whitelist_str", "businessvalue", "liming@example.com");
        openList(invite("2", "0", letter));

        String params = only("bos_msg_record").getString("params");
        assertTrue(params, params.contains("liming@example.com"));
        assertFalse(params, params.contains("13912345678"));
    }

    /** A rich-text welcome letter with an inline style in quotes is mailed as written, with the login link in place. */
    @Test
    public void welcomeLetterKeepsItsInlineStyleQuotes() {
        smsChannel(true);
        // The letter quotes its attributes with single quotes and uses {url} twice; both
        // occurrences are replaced in the mailed content.
        DynamicObject styled = save("hom_welcomeletter", "mailtitle", "欢迎加入华南科技",
            "welcomecontent_tag", "<p style='color:red'>登录：<a href='{url}'>{url}</a></p>");
        openList(invite("2", "0", styled));

        assertEquals("<p style='color:red'>登录：<a href='https://hom.example.com/login'>https://hom.example.com/login</a></p>",
            only("bos_email_record").getString("content"));
    }

    @Test
    public void inviteBillAsksBeforeSendingAgain() {
        smsChannel(true);
        // sendstatus "1" marks the invitation as already sent, which is what makes the bill ask
        // for confirmation.
        DynamicObject invite = invite("2", "1", letter);
        BillView bill = FormHost.openBill("hom_invitesendbill", invite.getPkValue(), OperationStatus.EDIT);
        bill.invokeOperation("sendinvite");
        ViewMessage confirm = last(bill);
        assertEquals(ViewMessage.Kind.CONFIRM, confirm.getKind());
        // Nothing is sent while the confirmation is open; the SMS record appears only after the
        // Yes answer.
        assertEquals(0, records("bos_msg_record").length);

        bill.answerConfirm(confirm, MessageBoxResult.Yes);
        assertEquals(1, records("bos_msg_record").length);
        // Saving the bill made the login link of its login scheme, which the welcome letter carries.
        String content = only("bos_email_record").getString("content");
        assertTrue(content, content.contains("loginConfig=LOGIN01"));
    }

    /** On the invitation the workflow made, the HR picks the login scheme and saves: the login link follows it. */
    @Test
    public void inviteBillSavesThePickedLoginScheme() {
        DynamicObject onbrd = onbrd("2");
        // The activity service creates the invitation bill for the onboarding bill and returns its
        // id, which is then opened in edit status.
        Long invite = ServiceFactory.getService(IActivityManageService.class).triggerInviteManageActivity(onbrd, 1L);
        BillView bill = FormHost.openBill("hom_invitesendbill", invite, OperationStatus.EDIT);
        bill.getModel().setValue("loginscheme", loginScheme.getPkValue());
        // The login scheme is set on the bill model and only the save operation runs; no
        // invitation is sent in this test.
        bill.invokeOperation("save");

        DynamicObject saved = reload(onbrd);
        assertEquals("LOGIN01", saved.getString("loginconfig"));
        assertTrue(saved.getString("url"), saved.getString("url").contains("loginConfig=LOGIN01"));
        // The invitation bill's child form hom_onbrdactivityhead shows the onboarding bill's name
        // in its label name1.
        assertEquals("李明", ((Label) FormHost.child(bill, "hom_onbrdactivityhead").getControl("name1")).getText());
    }

    @Test
    public void refusesCandidateWhoseOnboardingEnded() {
        smsChannel(true);
        // enrollstatus "3" is a status from which sending is refused.
        DynamicObject invite = invite("3", "0", letter);
        ListView list = openList(invite);

        // The message says the candidate has already joined or onboarding was terminated, so no
        // invitation may be sent.
        assertEquals("此待入职人员已入职/已终止入职，不可发送入职邀约", last(list).getText());
        // Neither an SMS nor an e-mail is recorded, and sendstatus stays "0".
        assertEquals(0, records("bos_msg_record").length + records("bos_email_record").length);
        assertEquals("0", reload(invite).getString("sendstatus"));
    }

    @Test
    public void refusesSmsInvitationWhenSmsChannelIsNotConfigured() {
        smsChannel(false);
        // No welcome letter is attached; the test only checks that no SMS record is written.
        DynamicObject invite = invite("2", "0", null);
        ListView list = openList(invite);

        // The message says sending failed because the SMS channel is not configured properly.
        assertEquals("发送失败。短信渠道未正常配置，请配置后重新发送。", last(list).getText());
        assertEquals(0, records("bos_msg_record").length);
    }

    @Test
    public void severalInvitationsSkipTheSentOnesWhenAsked() {
        smsChannel(true);
        // Two invitations are selected, one waiting and one already sent.
        DynamicObject waiting = invite("2", "0", letter);
        DynamicObject sent = invite("2", "1", letter);
        ListView list = (ListView) FormHost.open("hom_onbrdinvite", OperationStatus.VIEW);
        list.setSelectedRows(waiting.getPkValue(), sent.getPkValue());
        list.invokeOperation("sendinvite");
        // Sending several rows first opens the confirmation form hom_onbrdinviteconfirm instead of
        // sending.
        FormView confirm = FormHost.child(list, "hom_onbrdinviteconfirm");
        // With one of the two selected rows already sent, sendperson is 1.
        assertEquals(Integer.valueOf(1), confirm.getFormShowParameter().getCustomParam("sendperson"));
        // The second exported row is the sent invitation. Its statuses read: waiting to onboard,
        // three times sent, and not logged in.
        Map<?, ?> row = (Map<?, ?>) ((List<?>) confirm.getFormShowParameter().getCustomParam("exportdatalist")).get(1);
        assertEquals("待入职 已发送 已发送 已发送 未登录", row.get("enrollstatus") + " " + row.get("sendstatus") + " "
            + row.get("welcomelettersendstatus") + " " + row.get("invitemessagesendstatus") + " " + row.get("loginstatus"));

        // The answer mimics the confirmation form's return: both id lists handed back as JSON
        // arrays, with isexcludehassend true to skip rows already sent.
        Map<String, Object> answer = new HashMap<>();
        answer.put("flowpersonid", ids(confirm, "flowpersonid"));
        answer.put("waitsendid", ids(confirm, "waitsendid"));
        answer.put("isexcludehassend", Boolean.TRUE);
        // The data is returned before the form closes; the list sends when the child closes with
        // this data.
        confirm.returnDataToParent(answer);
        confirm.close();

        // Only the waiting invitation is sent: one SMS, one mail, and its sendstatus becomes "1".
        assertEquals(1, records("bos_msg_record").length);
        assertEquals(1, records("bos_email_record").length);
        assertEquals("1", reload(waiting).getString("sendstatus"));
    }

    /**
     * When not configured, the channel row is disabled and its smscode is empty; the other fields
     * are the same either way.
     */
    private void smsChannel(boolean configured) {
        save("msg_channel", "number", "sms", "enable", configured, "smsapiurl", "https://sms.example.com",
            "smscode", configured ? "SMS01" : "", "clientid", "hom", "clientsecret", "secret");
    }

    private DynamicObject onbrd(String enrollStatus) {
        return save("hom_onbrdbilltpl", "billno", "RZ-00001", "name", "李明", "phone", "13912345678",
            "peremail", "liming@example.com", "enrollstatus", enrollStatus, "org", org,
            "url", "https://hom.example.com/login");
    }

    /**
     * Each call saves a new onboarding bill with the same bill number. The three send-status
     * fields all take sendStatus, loginstatus is "0" and remindnum is 0.
     */
    private DynamicObject invite(String enrollStatus, String sendStatus, DynamicObject welcomeLetter) {
        return save("hom_invitesendbill", "onbrd", onbrd(enrollStatus), "org", org, "sendstatus", sendStatus, "loginstatus", "0",
            "welcomelettersendstatus", sendStatus, "invitemessagesendstatus", sendStatus,
            "remindnum", 0, "sendinvitemessagetpl", smsTemplate, "welcomelettertpl", welcomeLetter,
            "loginscheme", loginScheme);
    }

    /**
     * Opens the invitation list in view status, selects only the given invitation and invokes
     * sendinvite; callers read the outcome from the returned view.
     */
    private static ListView openList(DynamicObject invite) {
        ListView list = (ListView) FormHost.open("hom_onbrdinvite", OperationStatus.VIEW);
        list.setSelectedRows(invite.getPkValue());
        list.invokeOperation("sendinvite");
        return list;
    }

    /** The ids the confirmation form was given, as it hands them back (JSON). */
    private static JSONArray ids(FormView confirm, String key) {
        // The custom parameter is cast to Collection, so a missing key or a value of another type
        // fails here rather than in the test's assertion.
        return new JSONArray(new ArrayList<Object>((Collection<?>) confirm.getFormShowParameter().getCustomParam(key)));
    }
}
