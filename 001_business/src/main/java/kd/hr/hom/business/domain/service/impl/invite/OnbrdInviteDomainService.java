/*
 * Finds onboarding invitations for a work table, sends login reminders and records them, builds
 * welcome-letter email content, checks SMS and email channel settings, and sends invitations in
 * the background. For the work table, workTableInviteCollection picks invitation rows by
 * onboarding, send and login status. workTableInviteOnbIds narrows those to onboarding ids that
 * have an invitation activity task, and the count and reminder methods build on that list. Sending
 * an invitation runs validateInvite, which uses isEndOnbrd and notFitData, then sendShortAndEmail,
 * which reaches sendMail and getEmailInfoMap. Several methods call through ServiceFactory or
 * getInstance rather than this, so registered implementations can replace them. The static thread
 * pool and work-table service are shared by every instance.
 */
package kd.hr.hom.business.domain.service.impl.invite;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.impl.onbrd.OnbrdWorkTableServiceImpl;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdWorkTableService;
import kd.hr.hom.business.application.utils.SendMessageUtil;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.activity.IActivityDomainService;
import kd.hr.hom.business.domain.service.common.ISendMessageService;
import kd.hr.hom.business.domain.service.invite.IOnbrdInviteDomainService;
import kd.hr.hom.business.domain.service.util.HomUrlUtils;
import kd.hr.hom.common.entity.MessageDTO;
import kd.hr.hom.common.enums.ActivityNumberEnum;
import kd.hr.hom.common.enums.ActivityStatusEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;
import kd.hr.hom.common.util.FileServiceUtils;
import kd.sdk.hr.hom.business.onbrd.IOnbrdInviteSupportAttachmentService;

/**
 * 入职邀约相关服务
 */
public class OnbrdInviteDomainService implements IOnbrdInviteDomainService {

    private static final Log LOGGER = LogFactory.getLog(OnbrdInviteDomainService.class);

    /**
     * Channel values that notFitData checks against channel settings. The contains check is
     * case-sensitive, so only these exact lowercase values are checked. validMessageConfig itself
     * compares without regard to case.
     */
    private static final List<String> MSG_CHANNEL_TYPES = ImmutableList.of("sms", "email");

    /**
     * Used only to build the permission filter in workTableInviteOnbIds.
     */
    private static final IOnbrdWorkTableService WORK_TABLE_SERVICE = new OnbrdWorkTableServiceImpl();

    /**
     * Shared by all instances. Tasks are submitted with the caller's RequestContext so they run
     * under that request's context.
     */
    private static final ThreadPool threadPool = ThreadPools.newCachedThreadPool(
        OnbrdInviteDomainService.class.getName(), 5, 1000);

    /**
     * Attachment panel key that limits bos_attachment rows to the welcome-letter template's
     * attachment panel.
     */
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";

    public OnbrdInviteDomainService() {
    }

    @Override
    public Integer workTableInviteCountNum(String enrollstatus, String sendstatus, String loginstatus,
        List<Long> adminorgids, List<Long> hrbuids) {
        // The count is the size of the list from workTableInviteOnbIds. That list has one entry
        // per matching activity row, so it is not a count of distinct onboarding records.
        List<Long> onboardId = workTableInviteOnbIds(enrollstatus, sendstatus, loginstatus, adminorgids, hrbuids);
        if (onboardId == null) {
            return 0;
        }
        return onboardId.size();
    }

    /**
     * 查询入职邀约单据
     * 根据办理状态、管理组织、hr组织查出的入职信息以及发送状态、登录状态进行过滤
     */
    private DynamicObject[] workTableInviteCollection(String enrollstatus, String sendstatus,
        String loginstatus, List<Long> adminorgids, List<Long> hrbuids) {
        // Onboarding ids come from the activity domain service, matched by enrollment status and
        // by admin and HR org ids. They then limit the invitation query, together with the exact
        // send and login status.
        List<Long> onbrdIds = ServiceFactory.getService(IActivityDomainService.class)
                .findWorkTableOnbrd(enrollstatus,adminorgids, hrbuids);
        QFilter sendQFilter = new QFilter("sendstatus", QCP.equals, sendstatus);
        QFilter loginQFilter = new QFilter("loginstatus", QCP.equals, loginstatus);
        QFilter conFilter = new QFilter("onbrd", QCP.in, onbrdIds);
        // 只查询入职邀约对应的入职字段
        return HomCommonRepository.queryDynamicObjects("hom_onbrdinvite", "onbrd",
                sendQFilter, conFilter, loginQFilter);
    }


    /**
     * Works in two stages. First it gets invitation rows, then onboarding ids, then activity-info
     * rows for those ids. Rows are kept only if they are of the induction-invitation activity
     * type, already have a generated task, and that task is not awaiting assignment. The ids are
     * collected without removing duplicates. If two matching activity rows point to onboarding 7,
     * the result holds 7 twice.
     */
    @Override
    public List<Long> workTableInviteOnbIds(String enrollstatus, String sendstatus, String loginstatus,
        List<Long> adminorgids, List<Long> hrbuids) {
        DynamicObject[] inviteDyns = workTableInviteCollection(enrollstatus, sendstatus, loginstatus, adminorgids,
                hrbuids);
        // With no invitations it returns an empty list at once, and the activity query never runs.
        if (inviteDyns == null || inviteDyns.length == 0) {
            return new ArrayList<>();
        }
        // 获取所有邀约入职任务id
        List<Long> onboardId =
                Arrays.stream(inviteDyns).map(dy -> dy.getLong("onbrd.id")).collect(Collectors.toList());
        // 活动信息根据活动任务状态过滤
        QFilter status = new QFilter("activityins.taskstatus", QCP.not_equals,
            ActivityStatusEnum.TOASSIGN.getValue()); // 排除待指派的活动任务
        // 活动信息根据入职id过滤
        QFilter onbFilter = new QFilter("onbrdid", QCP.in, onboardId);
        // 活动信息根据活动类型过滤
        QFilter activityTypeFilter =
            new QFilter("activity.id", QCP.equals, ActivityNumberEnum.INDUCTIONINVITATION.getId());
        // 已经生成了活动任务
        QFilter activity = new QFilter("activityins", QCP.not_equals, 0L);
        // 加入权限过滤
        QFilter perQFilter = WORK_TABLE_SERVICE.getPermQFilter("hom_collaborationalllist",
            "QXX0001");
        // The permission filter is ANDed into the onboarding filter only when one is returned.
        // When none is returned, no permission restriction applies.
        if (!HRObjectUtils.isEmpty(perQFilter)) {
            onbFilter = onbFilter.and(perQFilter);
        }
        // Only onbrdid is selected, which is why the id is read through the onbrdid.id path.
        DynamicObject[] activityDyns = HomCommonRepository.queryDynamicObjects("hom_activeinfobody", "onbrdid",
                status, onbFilter, activityTypeFilter, activity);
        return Arrays.stream(activityDyns).map(dy -> dy.getLong("onbrdid.id")).collect(Collectors.toList());
    }

    /**
     * 查询有活动类型是《入职邀约》的入职信息，并发送提醒登录消息
     *
     * @param enrollstatus 办理状态
     * @param sendstatus 发送状态
     * @param loginstatus 登录状态
     * @param adminorgids 管理组织
     * @param hrbuids hr组织
     * @param isall 为true时只查询提醒次数为0的邀约
     */
    @Override
    public void workTableInviteSendNotice(String enrollstatus, String sendstatus, String loginstatus,
        List<Long> adminorgids, List<Long> hrbuids, Boolean isall) {
        // The invitations are queried a second time, by the filtered onboarding ids and the same
        // send and login status. isall is unboxed here, so a null value throws a
        // NullPointerException. When isall is true, only invitations never reminded (remindnum 0)
        // are kept.
        List<Long> onbrdIds = workTableInviteOnbIds(enrollstatus, sendstatus, loginstatus, adminorgids, hrbuids);
        QFilter sendQFilter = new QFilter("sendstatus",QCP.equals,sendstatus);
        QFilter loginQFilter = new QFilter("loginstatus",QCP.equals,loginstatus);
        QFilter conFilter = new QFilter("onbrd",QCP.in,onbrdIds);
        List<QFilter> list = new ArrayList<>();
        list.add(conFilter);
        list.add(loginQFilter);
        list.add(sendQFilter);
        if (isall){
            QFilter isAllQFilter = new QFilter("remindnum",QCP.equals,0);
            list.add(isAllQFilter);
        }
        DynamicObject[] inviteDyns = HomCommonRepository.queryDynamicObjects("hom_onbrdinvite", "",
                list.toArray(new QFilter[0]));
        // If no invitation matches, nothing is sent and no reminder record is written.
        if (HRArrayUtils.isEmpty(inviteDyns)){
           return;
        }
        sendNotice(inviteDyns);
    }


    /**
     * 根据查询列表发送提醒登录消息
     */
    private void sendNotice(DynamicObject[] inviteDyns) {
        // Invitations are grouped by org number and passed, with every invitation id, to the batch
        // sender under the login-reminder scene.
        Map<String, List<DynamicObject>> paramMap =
                Arrays.stream(inviteDyns).collect(Collectors.groupingBy(onbrdObj -> onbrdObj.getString("org.number")));
        List<Long> ids = Arrays.stream(inviteDyns).map(dynamicObject -> dynamicObject.getLong("id"))
                .collect(Collectors.toList());
        Map<String, Object> resultMap = ServiceFactory.getService(ISendMessageService.class)
                .batchSendShortInfo(paramMap, RuleEngineSceneNumberEnum.LOGIN_REMIND_MESSAGE, ids);
        int successOpCount = 0;
        int failOpCount = 0;
        List<Long> successIds = new ArrayList<>(ids.size());
        // The result map is keyed by invitation id as a string, and each value is a map with a
        // success flag. Only an explicit TRUE counts. For example, {"101": success true, "102":
        // success false} yields successIds [101].
        for (Map.Entry<String, Object> stringObjectEntry : resultMap.entrySet()) {
            Map<String, Object> value = (Map<String, Object>) stringObjectEntry.getValue();
            if (Boolean.TRUE.equals(value.get("success"))) {
                successOpCount++;
                successIds.add(Long.valueOf(stringObjectEntry.getKey()));
            } else {
                failOpCount++;
            }
        }

        List<DynamicObject> remindInfoObjs = new ArrayList<>(successIds.size());
        // Send bills are loaded only for the successful ids, so failed sends leave remindnum
        // unchanged.
        DynamicObject[] inviteSendBillObjSuccessIds = getInviteSendBillObjs(successIds.toArray());
        // One reminder record is written per successful id, stamped with the current time and the
        // current user. This matches the single-bill bookkeeping in updateRemindInfo.
        for (Long successId : successIds) {
            DynamicObject remindInfoObj =
                    new HRBaseServiceHelper("hom_remindinfo").generateEmptyDynamicObject();
            remindInfoObj.set("inductioninvite", successId);
            remindInfoObj.set("reminddate", new Date());
            remindInfoObj.set("operator", RequestContext.get().getCurrUserId());
            remindInfoObjs.add(remindInfoObj);
        }
        HomCommonRepository.updateDynamicObjects("hom_remindinfo", remindInfoObjs.toArray(new DynamicObject[remindInfoObjs.size()]));
        // Each successful bill's reminder count goes up by one, for example 2 to 3, and then all
        // of them are saved in one call.
        for (DynamicObject inviteSendBillObj : inviteSendBillObjSuccessIds) {
            inviteSendBillObj.set("remindnum",
                    inviteSendBillObj.getInt("remindnum") + 1);
        }
        HomCommonRepository.updateDynamicObjects("hom_invitesendbill", inviteSendBillObjSuccessIds);
    }

    /**
     * 查询单据需要的字段和数据
     */
    @Override
    public DynamicObject[] getInviteSendBillObjs(Object[] ids) {
        // Loads send bills by primary key with the fields that the reminder and sending paths
        // read. This includes remindnum, which sendNotice increments.
        return HomCommonRepository.queryDynamicObjectByPks("hom_invitesendbill", "sendstatus,loginstatus,onbrd.id,onbrd.name,onbrd.candidate.number,onbrd.employeeno,onbrd.effectdate,onbrd.enrollstatus,sendtime,phone,org.number,"
                + "welcomelettertpl.mailtitle,welcomelettertpl.welcomecontent_tag,"
                + "remindnum,sendinvitemessagetpl,guidetpl,"
                + "loginscheme,loginremindmessagetpl,welcomelettersendstatus,"
                + "invitemessagesendstatus,onbrd.phone", ids);
    }

    /**
     * Builds the welcome-letter email as a map with the keys title, receiver, copyreceiver,
     * secretreceiver, content, attachments and attachmentnames. If the bill has no welcome-letter
     * template, it returns an empty map. The same one-element list holding the person's email is
     * used for all three recipient keys.
     */
    @Override
    public Map<String, Object> getEmailInfoMap(DynamicObject inviteSendBillObj, DynamicObject onbrdObj) {
        // 获取入职人的邮箱地址
        String peremail = onbrdObj.getString("peremail");
        // 获取欢迎信模板信息
        DynamicObject welcomeLetterTplObj =
                inviteSendBillObj.getDynamicObject("welcomelettertpl");
        if (Objects.isNull(welcomeLetterTplObj)) {
            return new HashMap<>(0);
        }
        Map<String, Object> emailInfoMap = new HashMap<>(16);
        List<String> receiverList = new ArrayList<>(1);
        receiverList.add(peremail);
        QFilter qFilter = new QFilter("id", QCP.equals, welcomeLetterTplObj.getLong("id"));
        // The template is reloaded from hom_welcomeletter by id to get its title, tagged content
        // and custom picture.
        DynamicObject welcomeLetterObj = HomCommonRepository.queryDynamicObject("hom_welcomeletter",
                "mailtitle,welcomecontent_tag,selectcustompicture", qFilter);
        // 邮件主题
        String mailTile = welcomeLetterObj.getString("mailtitle");

        // 邮件正文
        String welcomeContent = welcomeLetterObj.getString("welcomecontent_tag");
        // 发送邮件，将href链接中部分参数值，赋成用户的人员id(候选人id)
        String str = welcomeContent.replace("{url}", "{0}");
        // The check is true when the content had a {url} placeholder, now turned into {0}, or a
        // literal {0}. The onboarding URL is normalised, converted to a safe login URL for the
        // candidate id, normalised again, and put in place of every {0}. For example, "Open {url}"
        // becomes "Open " followed by that URL.
        if (str.contains("{0}")) {
            String url = HomUrlUtils.dealUrl(onbrdObj.getString("url"));
            String candidateId = onbrdObj.getString("candidate.id");
            String safeLoginUrl = HomUrlUtils.dealUrl(IOnbrdCommonAppService.getInstance()
                    .transToSafeLoginUrl(url, "1060_S", candidateId));
            welcomeContent = str.replace("{0}", safeLoginUrl);
        }

        // 欢迎信页面设计选择自定义图片链接
        String selectcustompicture = welcomeLetterObj.getString("selectcustompicture");

        // The picture value is passed to imageToBase64ByOnline whether or not it starts with http.
        // An IOException is only logged, and the email is then sent without the image.
        String imageData = null;
        try {
            if (StringUtils.isNotBlank(selectcustompicture)) {
                if (selectcustompicture.startsWith("http")) {
                    imageData = FileServiceUtils.imageToBase64ByOnline(selectcustompicture);
                } else {
                    imageData = selectcustompicture;
                    imageData = FileServiceUtils.imageToBase64ByOnline(imageData);
                }
            }
        } catch (IOException exception) {
            LOGGER.error("FileServiceUtils.imageToBase64ByOnline error");
        }
        // A non-blank Base64 image is put in front of the content as a centred PNG data-URI img
        // tag, so the picture appears above the letter text.
        if (StringUtils.isNotBlank(imageData)) {
            welcomeContent = "<p style=\"margin-bottom: 12.0pt; text-align: center;\" align=\"center\"><img src=\"" + "data:image/png;base64," + imageData + "\" style=\"width: 100%; height: 180px; max-width: 500px;\"></p>" + welcomeContent;
        }
        LOGGER.info("FileServiceUtils.imageToBase64ByOnline content length {}", welcomeContent.length());

        emailInfoMap.put("title", mailTile);
        emailInfoMap.put("receiver", receiverList);
        emailInfoMap.put("copyreceiver", receiverList);
        emailInfoMap.put("secretreceiver", receiverList);
        emailInfoMap.put("content", welcomeContent);
        // 获取欢迎信模板附件
        QFilter filter = new QFilter("finterid", QCP.in, welcomeLetterObj.getString("id"))
                .and(new QFilter("fbilltype", QCP.equals, "hom_welcomeletter")
                        .and(new QFilter("fattachmentpanel", QCP.equals, ATTACHMENTPANELAP)));
        // Template attachments are those whose interid is the template id, whose bill type is
        // hom_welcomeletter and whose panel is the constant key. Each file id is downloaded to
        // bytes, and its name goes at the same index in the parallel names list.
        DynamicObject[] attachmentData = HomCommonRepository.queryDynamicObjects("bos_attachment",
                "ffileid,fattachmentname", filter);

        List<byte[]> attachments = new ArrayList<>(attachmentData.length);
        List<String> attachmentNames = new ArrayList<>(attachmentData.length);
        for (DynamicObject attachmentDatum : attachmentData) {
            String url = attachmentDatum.getString("ffileid");
            attachments.add(FileServiceUtils.urlToByte(url));
            attachmentNames.add(attachmentDatum.getString("fattachmentname"));
        }
        // 如果用户扩展实现IOnbrdInviteSupportAttachmentService接口，将附件加在这个附件列表中，将替换邮件公共能力中的附件列表
        HRPluginProxy<IOnbrdInviteSupportAttachmentService> hrPluginProxy = HRPlugInProxyFactory.create(null,
                IOnbrdInviteSupportAttachmentService.class,
                "kd.sdk.hr.hom.business.onbrd.IOnbrdInviteSupportAttachmentService", null);
        // The extension gets the onboarding id and the two mutable lists. Those same list objects
        // are put into the map afterwards, so whatever the extension adds or removes is what goes
        // out.
        hrPluginProxy.callReplace(plugin -> {
            plugin.addAttachment(onbrdObj.getString("id"), attachments, attachmentNames);
            return null;
        });
        emailInfoMap.put("attachments", attachments);
        emailInfoMap.put("attachmentnames", attachmentNames);
        return emailInfoMap;
    }

    /**
     * Returns a map with success and message. The rule engine picks a text template by the
     * record's org number and the given scene. If none matches, success is false with a localised
     * message and nothing is sent. Otherwise a message goes to the single phone and email, and
     * success holds the sender's result with a null message.
     */
    @Override
    public Map<String, Object> sendShortInfo(DynamicObject onbrdObj,
        RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum) {
        Map<String, Object> resultMap = new HashMap<>(3);
        String buNumber = onbrdObj.getString("org.number");
        // 找到匹配的消息模板
        String textMessageTemplateNumber =
                ServiceFactory.getService(ISendMessageService.class).getTextMessageTemplateNumber(buNumber,
                        ruleEngineSceneNumberEnum, onbrdObj);
        if (HRStringUtils.isEmpty(textMessageTemplateNumber)) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("规则引擎匹配消息模板失败，请联系管理员", "OnbrdInviteDomainService_20", "hr-hom-business", new Object[0]));
            return resultMap;
        }
        // 接受者的手机号、邮箱
        String phone = onbrdObj.getString("phone");
        String email = onbrdObj.getString("peremail");
        long bizId = onbrdObj.getLong("id");
        String billNo = onbrdObj.getString("billno");
        MessageDTO messageDto =
                SendMessageUtil.buildBaseMessageDTO(bizId, textMessageTemplateNumber, null, billNo, null);
        messageDto.setPhonesToParams(Collections.singletonList(phone));
        messageDto.setEmailsToParams(Collections.singletonList(email));
        resultMap.put("success", SendMessageUtil.sendMessage(messageDto));
        resultMap.put("message", null);
        return resultMap;
    }

    @Override
    public boolean sendMail(DynamicObject inviteSendBillObj) {
        // The org number for sending is read from the onboarding sub-object, while the business id
        // is the send bill's own id.
        DynamicObject onbrdObj = inviteSendBillObj.getDynamicObject("onbrd");
        String buNumber = onbrdObj.getString("org.number");
        Long bizId = inviteSendBillObj.getLong("id");
        //获取邮箱map
        Map<String, Object> emailInfoMap =
                ServiceFactory.getService(IOnbrdInviteDomainService.class).getEmailInfoMap(inviteSendBillObj, onbrdObj);

        // The map from getEmailInfoMap is passed on even when it is empty because the bill has no
        // welcome-letter template.
        return ServiceFactory.getService(ISendMessageService.class).sendmail(buNumber, bizId, emailInfoMap, null);
    }

    @Override
    public void updateRemindInfo(DynamicObject inviteSendBillObj, IFormView view) {
        // Does the same bookkeeping as sendNotice for one bill: save a reminder record, raise
        // remindnum by one, save the bill, then show a success notification. view must not be
        // null, and the notification comes only after both saves.
        DynamicObject remindInfoObj = new HRBaseServiceHelper("hom_remindinfo").generateEmptyDynamicObject();
        remindInfoObj.set("inductioninvite", inviteSendBillObj.getLong("id"));
        remindInfoObj.set("reminddate", new Date());
        remindInfoObj.set("operator",
                RequestContext.get().getCurrUserId());
        HomCommonRepository.updateDynamicObject("hom_remindinfo", remindInfoObj);
        inviteSendBillObj.set("remindnum",
                inviteSendBillObj.getInt("remindnum") + 1);
        HomCommonRepository.updateDynamicObject("hom_invitesendbill", inviteSendBillObj);
        view.showSuccessNotification(ResManager.loadKDString("提醒登录成功", "OnbrdInviteOperateListPlugin_18", "hr-hom-formplugin", new Object[0]));
    }

    @Override
    public boolean validSms(StringBuilder message) {
        //消息平台-消息渠道-短信
        QFilter email = new QFilter("number", QCP.equals, "sms");
        // The SMS channel is the msg_channel row numbered sms. If it is missing, a message is
        // appended to the caller's builder, which is never cleared, and the method returns false.
        DynamicObject smsObj = HomCommonRepository.queryDynamicObject("msg_channel", "", email);
        if (smsObj == null) {
            //系统管理-消息平台-消息渠道：请配置短信信息；
            message.append(ResManager.loadKDString("系统管理-消息平台-消息渠道：请配置短信信息；", "OnbrdInviteDomainService_0", "hr-hom-business", new Object[0]));
            return false;
        }
        // All missing settings are collected before returning, so the user sees every problem at
        // once. For example, if the channel is enabled but both client fields are blank, the
        // SMS-channel prefix is followed by the client-id and client-secret prompts.
        StringBuilder tmpMessage = new StringBuilder();
        if (!smsObj.getBoolean("enable")) {
            //"请选择启用渠道；"
            tmpMessage.append(ResManager.loadKDString("请选择启用渠道；", "OnbrdInviteDomainService_1", "hr-hom-business", new Object[0]));
        }
        if (StringUtils.isBlank(smsObj.getString("smsapiurl"))) {
            //"请输入短信接口；"
            tmpMessage.append(ResManager.loadKDString("请输入短信接口；", "OnbrdInviteDomainService_2", "hr-hom-business", new Object[0]));
        }
        if (StringUtils.isBlank(smsObj.getString("smscode"))) {
            //"请输入短信模板；"
            tmpMessage.append(ResManager.loadKDString("请输入短信模板；", "OnbrdInviteDomainService_3", "hr-hom-business", new Object[0]));
        }
        if (StringUtils.isBlank(smsObj.getString("clientid"))) {
            //"请输入客户ID；"
            tmpMessage.append(ResManager.loadKDString("请输入客户ID；", "OnbrdInviteDomainService_4", "hr-hom-business", new Object[0]));
        }
        if (StringUtils.isBlank(smsObj.getString("clientsecret"))) {
            //"请输入客户密钥；"
            tmpMessage.append(ResManager.loadKDString("请输入客户密钥；", "OnbrdInviteDomainService_5", "hr-hom-business", new Object[0]));
        }
        if (StringUtils.isNotBlank(tmpMessage)) {
            message.append(ResManager.loadKDString("系统管理-消息平台-消息渠道-短信：", "OnbrdInviteDomainService_6", "hr-hom-business", new Object[0])).append(tmpMessage);
            return false;
        }
        return true;
    }


    @Override
    public boolean validEmail(StringBuilder message) {
        //消息平台-消息渠道-邮件
        QFilter email = new QFilter("number", QCP.equals, "email");
        // Same pattern as validSms, for the msg_channel row numbered email. It checks enable, SMTP
        // host and port, username, password and sender account.
        DynamicObject emailObj = HomCommonRepository.queryDynamicObject("msg_channel", "", email);
        if (emailObj == null) {
            //"系统管理-消息平台-消息渠道：请配置邮件信息；"
            message.append(ResManager.loadKDString("系统管理-消息平台-消息渠道：请配置邮件信息；", "OnbrdInviteDomainService_7", "hr-hom-business", new Object[0]));
            return false;
        }
        StringBuilder tmpMessage = new StringBuilder();
        if (!emailObj.getBoolean("enable")) {
            // Reuses the SMS method's resource key for the disabled-channel prompt.
            tmpMessage.append(ResManager.loadKDString("请选择启用渠道；", "OnbrdInviteDomainService_1", "hr-hom-business", new Object[0]));
        }
        if (StringUtils.isBlank(emailObj.getString("smtphost"))) {
            //"请输入邮件服务地址；"
            tmpMessage.append(ResManager.loadKDString("请输入邮件服务地址；", "OnbrdInviteDomainService_8", "hr-hom-business", new Object[0]));
        }
        if (StringUtils.isBlank(emailObj.getString("smtpport"))) {
            //"请输入邮件服务端口；"
            tmpMessage.append(ResManager.loadKDString("请输入邮件服务端口；", "OnbrdInviteDomainService_9", "hr-hom-business", new Object[0]));
        }
        if (StringUtils.isBlank(emailObj.getString("username"))) {
            //"请输入用户名；"
            tmpMessage.append(ResManager.loadKDString("请输入用户名；", "OnbrdInviteDomainService_10", "hr-hom-business", new Object[0]));
        }
        if (StringUtils.isBlank(emailObj.getString("password"))) {
            //"请输入密码；"
            tmpMessage.append(ResManager.loadKDString("请输入密码；", "OnbrdInviteDomainService_11", "hr-hom-business", new Object[0]));
        }
        if (StringUtils.isBlank(emailObj.getString("fromaccount"))) {
            //"请输入发件人账号；"
            tmpMessage.append(ResManager.loadKDString("请输入发件人账号；", "OnbrdInviteDomainService_12", "hr-hom-business", new Object[0]));
        }
        if (StringUtils.isNotBlank(tmpMessage)) {
            //"系统管理-消息平台-消息渠道-邮件："
            message.append(ResManager.loadKDString("系统管理-消息平台-消息渠道-邮件：", "OnbrdInviteDomainService_14", "hr-hom-business", new Object[0])).append(tmpMessage);
            return false;
        }
        return true;
    }

    @Override
    public boolean validMessageConfig(Map<Long, String> messageTypeMap, DynamicObject inviteSendBillObj, boolean validSms, boolean validEmail) {
        // Looks up the bill's channel, defaulting to "" so that bills without a channel always
        // give false. The result is true only for sms with validSms set, or email with validEmail
        // set, in any letter case. For example, "SMS" with validSms true gives true. notFitData
        // calls this both with channel settings and with per-bill results.
        String messageType = messageTypeMap.getOrDefault(inviteSendBillObj.getLong("id"), "");
        LOGGER.info("###validMessageConfig messageType={},validSms={},validEmail={}", messageType, validSms, validEmail);
        if ("sms".equalsIgnoreCase(messageType) && validSms) {
            return true;
        }
        if ("email".equalsIgnoreCase(messageType) && validEmail) {
            return true;
        }
        return false;
    }

    @Override
    public List<DynamicObject> notFitData(List<DynamicObject> notEnrolledInfos, Map<Long, String> messageMap) {
        // Each channel's settings are checked once per call. The messages go into throwaway
        // builders, and only the flags are used.
        boolean validSms = validSms(new StringBuilder());
        boolean validEmail = validEmail(new StringBuilder());
        // Maps bill id to the channel of its invitation message template, with a null channel
        // turned into "". toMap throws IllegalStateException if two bills share an id, so ids must
        // be unique.
        Map<Long, String> messageTypeMap = notEnrolledInfos.stream()
                .collect(Collectors.toMap(info -> info.getLong("id"),
                        info -> Optional.ofNullable(info.getString("sendinvitemessagetpl.msgchannel")).orElse("")));
        List<DynamicObject> notFits = Lists.newArrayListWithCapacity(notEnrolledInfos.size());

        for (DynamicObject inviteSendBillObj : notEnrolledInfos) {
            // Checks run in order: login scheme, then templates, then channel. Each failure
            // records one message and moves to the next bill, so a bill is recorded at most once
            // per call.
            if (inviteSendBillObj.getLong("loginscheme.id") == 0) {
                String message =
                        ResManager.loadKDString("发送失败。未匹配到登录方案，入职人员将不能正常登录，请选择后重新发送。", "OnbrdInviteDomainService_15", "hr-hom-business", new Object[0]);
                recordRows(messageMap, notFits, inviteSendBillObj, message);
                continue;
            }
            long welcomeLetterTplId = inviteSendBillObj.getLong("welcomelettertpl.id");
            long sendInviteMessageTplId = inviteSendBillObj.getLong("sendinvitemessagetpl.id");
            // A bill fails only when both templates are unset, that is, both ids are 0. Either
            // template alone is enough to go on.
            if (sendInviteMessageTplId == 0 && welcomeLetterTplId == 0) {
                String message =
                        ResManager.loadKDString("发送失败。未匹配到欢迎信模板及邀约信息模板，请任选其一后重新发送。", "OnbrdInviteDomainService_16", "hr-hom-business", new Object[0]);
                recordRows(messageMap, notFits, inviteSendBillObj, message);
                continue;
            }
            // 获取指定的短信模板、邮件模板的消息渠道
            String messageType = messageTypeMap.getOrDefault(inviteSendBillObj.getLong("id"), "");
            // 只校验消息渠道为邮件、短信的数据
            if (!MSG_CHANNEL_TYPES.contains(messageType)) {
                // Bills whose channel is not exactly sms or email pass without any
                // channel-settings check.
                continue;
            }
            // 判断欢迎信-发送时：短信渠道是否启用、配置？邮件渠道是否启用、配置？
            boolean validMessageConfig =
                    validMessageConfig(messageTypeMap, inviteSendBillObj,
                            validSms, validEmail);
            // This branch runs when the bill's own channel is set up, or the email channel is set
            // up regardless of the bill's channel. For example, an sms bill with SMS settings
            // broken but email valid, a welcome template and a personal email gives a true
            // welcomeEmailIsSuccess. That bill is not recorded, because the welcome email can
            // still go.
            if (validMessageConfig || validEmail) {
                boolean emailValue = validEmailValue(inviteSendBillObj);
                //欢迎信邮件成功
                boolean welcomeEmailIsSuccess = welcomeLetterTplId != 0 && validEmail && emailValue;
                //邀请函短信成功
                boolean validSmsIsSuccess = sendInviteMessageTplId != 0 && validSms;
                // 邀请函邮件成功
                boolean inviteEmailIsSuccess = sendInviteMessageTplId != 0 && validEmail && emailValue;
                //邀请函消息成功
                boolean validMessageIsSuccess = validMessageConfig(messageTypeMap, inviteSendBillObj,
                        validSmsIsSuccess, inviteEmailIsSuccess);

                // A bill is recorded only when neither the invitation message nor the welcome
                // email can go. If a welcome template exists, the message is about the email
                // address or the email channel. Otherwise the message follows the bill's channel.
                if (!validMessageIsSuccess && !welcomeEmailIsSuccess) {
                    String message;
                    if (welcomeLetterTplId != 0) {
                        if (!emailValue) {
                            message =
                                    ResManager.loadKDString("发送失败。邮箱信息未配置，请配置后重新发送。", "OnbrdInviteDomainService_18", "hr-hom-business", new Object[0]);
                        } else {
                            message =
                                    ResManager.loadKDString("发送失败。邮件渠道未正常配置，请配置后重新发送。", "OnbrdInviteDomainService_19", "hr-hom-business", new Object[0]);
                        }
                    } else {
                        if ("sms".equalsIgnoreCase(messageType)) {
                            message =
                                    ResManager.loadKDString("发送失败。短信渠道未正常配置，请配置后重新发送。", "OnbrdInviteDomainService_13", "hr-hom-business", new Object[0]);
                        } else if (!emailValue) {
                            message =
                                    ResManager.loadKDString("发送失败。邮箱信息未配置，请配置后重新发送。", "OnbrdInviteDomainService_18", "hr-hom-business", new Object[0]);
                        } else {
                            message =
                                    ResManager.loadKDString("发送失败。邮件渠道未正常配置，请配置后重新发送。", "OnbrdInviteDomainService_19", "hr-hom-business", new Object[0]);
                        }
                    }
                    recordRows(messageMap, notFits, inviteSendBillObj, message);
                }
            } else {
                // Both channel checks failed. An sms bill is told that both channels are not set
                // up, and an email bill is told that the email channel is not.
                if ("sms".equalsIgnoreCase(messageType)) {
                    String message =
                            ResManager.loadKDString("发送失败。邮件、短信渠道均未正常配置，请配置后重新发送。", "OnbrdInviteDomainService_17", "hr-hom-business", new Object[0]);
                    recordRows(messageMap, notFits, inviteSendBillObj, message);
                } else {
                    String message =
                            ResManager.loadKDString("发送失败。邮件渠道未正常配置，请配置后重新发送。", "OnbrdInviteDomainService_19", "hr-hom-business", new Object[0]);
                    recordRows(messageMap, notFits, inviteSendBillObj, message);
                }
            }
        }

        return notFits;
    }

    private void recordRows(Map<Long, String> messageMap, List<DynamicObject> notFits,
        DynamicObject inviteSendBillObj, String message) {
        // A later message for the same id would replace the earlier one, but notFitData records
        // each bill at most once.
        messageMap.put(inviteSendBillObj.getLong("id"), message);
        notFits.add(inviteSendBillObj);
    }

    /**
     * True when the onboarding's personal email is not blank. The bill must carry a non-null onbrd
     * sub-object.
     */
    private boolean validEmailValue(DynamicObject inviteSendBillObj) {
        DynamicObject onbrd = inviteSendBillObj.getDynamicObject("onbrd");
        String peremail = onbrd.getString("peremail");
        if (StringUtils.isNotBlank(peremail)) {
            return true;
        }
        return false;
    }

    /**
     * 入职状态是已入职或已终止入职，不可以重新发送
     *
     * @return 是已入职或已终止入职的入职人员
     */
    @Override
    public boolean isEndOnbrd(DynamicObject inviteSendBillObj) {
        // The onboarding's enrollment status is compared with the string form of the two enum
        // values for onboarded and terminated.
        String enrollStatus = inviteSendBillObj.getString("onbrd.enrollstatus");
        if (HRStringUtils.equals(OnbrdStatusEnum.HAS_ONBRD.toString(), enrollStatus) || HRStringUtils.equals(OnbrdStatusEnum.BREAK_UP.toString(), enrollStatus)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean validSmsIsSuccess(DynamicObject dynamicObject, StringBuilder smsInfo) {
        // The SMS settings check runs even when the invitation template is unset, so problems are
        // appended to smsInfo in every case.
        boolean sms = IOnbrdInviteDomainService.getInstance().validSms(smsInfo);
        long sendInviteMessageTplId = dynamicObject.getLong("sendinvitemessagetpl.id");
        if (sms && sendInviteMessageTplId != 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean validEmailIsSuccess(DynamicObject dynamicObject, StringBuilder emailInfo) {
        // Also requires a welcome-letter template and a non-blank personal email. Email-settings
        // problems are appended to emailInfo in every case.
        boolean email = IOnbrdInviteDomainService.getInstance().validEmail(emailInfo);
        long welcomeLetterTplId = dynamicObject.getLong("welcomelettertpl.id");
        if (email && welcomeLetterTplId != 0 && validEmailValue(dynamicObject)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean validSmsIsSuccessNew(DynamicObject dynamicObject, boolean smsConfig) {
        // Same rule as validSmsIsSuccess, but it takes a settings result worked out earlier
        // instead of querying the channel on each call.
        long sendInviteMessageTplId = dynamicObject.getLong("sendinvitemessagetpl.id");
        if (smsConfig && sendInviteMessageTplId != 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean validEmailIsSuccessNew(DynamicObject dynamicObject, boolean emailConfig) {
        // Same rule as validEmailIsSuccess, using a settings result worked out earlier.
        long welcomeLetterTplId = dynamicObject.getLong("welcomelettertpl.id");
        if (emailConfig && welcomeLetterTplId != 0 && validEmailValue(dynamicObject)) {
            return true;
        }
        return false;
    }

    /**
     * 单独获取接口发起邀约服务
     *
     * @param onBrdObj          入职任务单
     * @param inviteSendBillObj 邀约发送单
     * @return 校验通过并发起发送时为true
     */
    @Override
    public boolean sendInvite(DynamicObject onBrdObj, DynamicObject inviteSendBillObj) {
        // If validation gives a message, the failure is only logged and false is returned. Nothing
        // is sent and no task is created.
        String message = validateInvite(inviteSendBillObj);
        if (HRStringUtils.isNotEmpty(message)) {
            LOGGER.error("validateInvite message:{}", message);
            return false;
        }
        // The sends are only queued, so true means the invitation was submitted, not delivered.
        sendShortAndEmail(inviteSendBillObj);

        // 根据入职邀约生成活动任务并通知自动同意
        threadPool.execute(() -> {
            // Runs in the background with the onboarding id and the invitation instance id, for
            // the induction-invitation activity.
            IActivityDomainService.getInstance()
                    .autoConsentTask(onBrdObj.getLong("id"), inviteSendBillObj.getLong("inviteins.id"),
                    ActivityNumberEnum.INDUCTIONINVITATION);
        }, RequestContext.get());
        return true;
    }


    @Override
    public Optional<String> sendShortAndEmail(DynamicObject inviteSendBillObj) {
        // The trace id is read on the calling thread so that log lines from both background tasks
        // can be matched to this request.
        String traceId = RequestContext.get().getTraceId();
        threadPool.execute(() -> {
            DynamicObject onbrdBill = inviteSendBillObj.getDynamicObject("onbrd");
            String perEmail = onbrdBill.getString("peremail");
            String billNo = onbrdBill.getString("billno");
            LOGGER.info(MessageFormat.format("sendSEmail start traceId: {0}, billNo:{1}", traceId, billNo));
            // 是否行政白名单里
            Tuple<String, String> sysWhiteListConfig = SendMessageUtil.smsWhiteList();
            // Email is sent only when the first item of the whitelist tuple equals "0", or when
            // its second item, a string, contains the person's email as a substring.
            if ("0".equals(sysWhiteListConfig.item1) || sysWhiteListConfig.item2.contains(perEmail)) {
                boolean success =
                        IOnbrdInviteDomainService.getInstance().sendMail(inviteSendBillObj);
                LOGGER.info(MessageFormat.format("sendSEmail end traceId: {0} success:{1}", traceId, success));
            }
        }, RequestContext.get());
        // The SMS task runs on its own, with no whitelist check, so either send can succeed or
        // fail without affecting the other.
        threadPool.execute(() -> {
            LOGGER.info(MessageFormat.format("sendShort start traceId: {0}", traceId));
            // The batch API takes maps keyed by business id. Here each map has one entry for this
            // bill: template id, a one-phone list and the onboarding id.
            Map<Long, Long> bizIdAndMessageTplIdMap = Maps.newHashMapWithExpectedSize(1);
            long bizId = inviteSendBillObj.getLong("id");
            bizIdAndMessageTplIdMap.put(bizId, inviteSendBillObj.getLong("sendinvitemessagetpl.id"));
            Map<Long, List<String>> bizIdAndPhoneListMap = Maps.newHashMapWithExpectedSize(1);
            bizIdAndPhoneListMap.put(bizId, ImmutableList.of(inviteSendBillObj.getString("onbrd.phone")));
            Map<Long, Long> bizIdAndOnbrdIdMap = Maps.newHashMapWithExpectedSize(1);
            bizIdAndOnbrdIdMap.put(bizId, inviteSendBillObj.getLong("onbrd.id"));
            ServiceFactory.getService(ISendMessageService.class).batchSendShortInfo(bizIdAndMessageTplIdMap, bizIdAndPhoneListMap, bizIdAndOnbrdIdMap);
            LOGGER.info(MessageFormat.format("sendShort end traceId: {0}", traceId));

        }, RequestContext.get());
        // Returns at once, before either task finishes, so the result carries nothing about
        // success.
        return Optional.empty();
    }

    /**
     * 获取邀约信息
     *
     * @param id 邀约主键
     * @param selectProperties    字段
     * @return 邀约信息
     */
    @Override
    public DynamicObject getInviteSendBillById(long id, String selectProperties) {
        // Loads one hom_onbrdinvite row by primary key with only the requested fields.
        return HomCommonRepository.queryDynamicObjectByPk("hom_onbrdinvite", selectProperties, id);
    }

    /**
     * Returns a message when the bill must not be sent, and otherwise null. notFitData writes only
     * failures into the map, so a missing entry means the bill passed. A terminated or onboarded
     * person is rejected before notFitData runs.
     */
    private String validateInvite(DynamicObject inviteSendBillObj) {
        // 入职状态是已入职或已终止入职，不可以重新发送
        if (IOnbrdInviteDomainService.getInstance().isEndOnbrd(inviteSendBillObj)) {
            return ResManager.loadKDString("此待入职人员已入职/已终止入职，不可发送入职邀约", "OnbrdInviteOperateListPlugin_11", "hr-hom-formplugin", new Object[0]);
        } else {
            Map<Long, String> messageMap = Maps.newHashMapWithExpectedSize(1);
            IOnbrdInviteDomainService.getInstance().notFitData(ImmutableList.of(inviteSendBillObj), messageMap);
            return messageMap.get(inviteSendBillObj.getLong("id"));
        }
    }
}
