/*
 * Builds and sends message-center notifications from onboarding business data. The main path runs
 * from sendMessageWithUrl through buildBaseMessageDTO to sendMessage. sendMessageWithUrl finds
 * each record's onboarding bill, picks a text template and builds a handler link. sendMessage then
 * filters receivers, phones and emails through the SMS whitelist (smsWhiteList feeding
 * getFilterIds and getFilterStrList), loads the template by number, fills a MessageInfo and
 * batch-sends it. The sendMessageByTemplate overloads skip the DTO: they take ready title and
 * content text, map person ids to BOS user ids and check the channel against configuration. No
 * mutable state is shared; each call reads the configuration again.
 */
package kd.hr.hom.business.application.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hpfs.IDevParamConfigExternalService;
import kd.hr.hom.business.domain.repository.common.BosUserRepository;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.activity.IActivityDomainService;
import kd.hr.hom.business.domain.service.common.IHomConfigService;
import kd.hr.hom.business.domain.service.common.ISendMessageService;
import kd.hr.hom.business.domain.service.impl.common.MessageTemplateParser;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.entity.MessageDTO;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;

/**
 * 用于构建消息通知-工具类
 *
 */
public class SendMessageUtil {

    private static final Log LOGGER = LogFactory.getLog(SendMessageUtil.class);

    /**
     * 发外联消息（包含通知链接）
     * @param dys 业务数据
     * @param personIds
     * @param ruleEngineSceneNumberEnum
     */
    public static void sendMessageWithUrl(DynamicObject[] dys,List<Long> personIds,RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum) {
        // Each record's onboarding bill id is gathered into a set, so records sharing a bill lead
        // to one query entry rather than duplicates.
        Set<Long> onbrdIds = Stream.of(dys).map(dy -> dy.getLong("onbrdid.id")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", onbrdIds);

        DynamicObject[] onbrdBills = IOnbrdBillDomainService.getInstance().findOnbrdBills("", new QFilter[]{qFilter});
        // The merge function keeps the later bill when the query returns an id twice, so toMap
        // does not throw on duplicate keys.
        Map<Long, DynamicObject> onbrdBillMap = Stream.of(onbrdBills).collect(Collectors.toMap(onbrdBill -> onbrdBill.getLong("id"), onbrdBill -> onbrdBill, (oldValue, newValue) -> newValue));
        for (DynamicObject dy : dys) {
        	// A record whose taskswitch is "2" gets no message; records whose data type has no
        	// taskswitch property are always processed.
        	if (dy.containsProperty("taskswitch") && "2".equals(dy.getString("taskswitch"))) {
                LOGGER.info("SendMessageUtil.sendMessageWithUrl end,need not send message");
                continue;
            }
            String buNumber = dy.getString("onbrdid.org.number");
            LOGGER.info("sendMessageWithUrl_buNumber:{}", buNumber);

            // Each record's bill must be among those returned by the query above, because its bill
            // number is read straight from the lookup result.
            DynamicObject onbrdBill = onbrdBillMap.get(dy.getLong("onbrdid.id"));
            String billNo = onbrdBill.getString("billno");

            // 继续获取模板
            ISendMessageService sendMessageService = ServiceFactory.getService(ISendMessageService.class);
            // The template number depends on the record's business unit number, the rule-engine
            // scene and the bill; a null or empty result means this record sends nothing.
            String templateNumber = sendMessageService.getTextMessageTemplateNumber(buNumber, ruleEngineSceneNumberEnum, onbrdBill);
            long bizId = dy.getLong("id");
            LOGGER.info("sendMessageWithUrl_templateNumber:{}", templateNumber == null ? "null" : templateNumber);
            // 如果查询到消息模板 执行 查询待办查看中用到的链接
            if (HRStringUtils.isNotEmpty(templateNumber)) {
                // The handler link is built only once a template exists, so records without a
                // template cost no link lookup.
                String handlerUrl = IActivityDomainService.getInstance().buildHandlerUrl(dy, bizId);
                // 根据模板拼装文本
                Tuple<String, String> messageContext = MessageTemplateParser
                        .getMessageContextTuple(templateNumber, bizId);
                // 发送消息
                String msgTag = ResManager.loadKDString("通知", "SendMessageUtil_0", "hr-hom-business");
                // The personIds list is passed unchanged as the DTO's receiver BOS user ids, and
                // the record id serves as both business data id and nested bill id.
                MessageDTO messageDto = buildBaseMessageDTO(bizId, templateNumber, personIds, billNo, msgTag);
                messageDto.setTitle(messageContext.item1);
                messageDto.setContent(messageContext.item2);
                messageDto.setContentUrl(handlerUrl);
                // The boolean result is not checked here; a failed send shows only in the error
                // log written by sendMessage.
                SendMessageUtil.sendMessage(messageDto);
            }
        }
    }

    /**
     * 发消息
     *
     * @param messageTextMap
     * @param url
     * @param userIds
     * @param templateDyn
     */
    @Deprecated
    public static void sendMessageByTemplate(Map<String, String> messageTextMap, String url, List<Long> userIds, DynamicObject templateDyn) {
        // Builds a plain MessageInfo from already-rendered text, with no template number or
        // parameters attached.
        MessageInfo message = new MessageInfo();
        message.setType(templateDyn.getString("msgtype"));
        // The channel check comes first, so a disabled or empty channel returns silently before
        // any user lookup is made.
        if (!getMsgChannel(templateDyn.getString("msgchannel"))){
            return;
        }
        message.setNotifyType(templateDyn.getString("msgchannel"));
        for (Map.Entry<String, String> entry : messageTextMap.entrySet()) {
            // Keys are matched by suffix after lower-casing, e.g. "msgTitle" sets the title and
            // "bodyContent" the content; if several keys share a suffix, the last one iterated
            // wins.
            String key = entry.getKey().toLowerCase(Locale.ENGLISH);
            if (key.endsWith("title")) {
                message.setTitle(entry.getValue());
            } else if (key.endsWith("content")) {
                message.setContent(entry.getValue());
            }
        }
        // 如果链接不为空， 设置消息的链接
        if (HRStringUtils.isNotEmpty(url)) {
            message.setContentUrl(url);
        }
        List<Long> bosUserIdsByPersonIds = getBosUserIdsByPersonIds(userIds);
        if (bosUserIdsByPersonIds == null) {
            return;
        }
        //添加过滤条件
        List<Long> filterIds = getFilterIds(bosUserIdsByPersonIds);
        // Nothing is sent when the whitelist leaves no receivers.
        if(HRCollUtil.isEmpty(filterIds)){
            return;
        }
        message.setUserIds(filterIds);
        message.setSendTime(new Date());
        MessageCenterServiceHelper.sendMessage(message);
    }

    /**
     * Same as the full overload, with no extra parameters.
     */
    public static void sendMessageByTemplate(Long bizId,Map<String, String> messageTextMap, String url, List<Long> userIds, DynamicObject templateDyn) {
        sendMessageByTemplate(bizId, messageTextMap, url, userIds, templateDyn, null);
    }
    /**
     * Like the deprecated variant, but it also records the template's entity and number and
     * attaches template parameters parsed for bizId.
     */
    public static void sendMessageByTemplate(Long bizId,Map<String, String> messageTextMap, String url, List<Long> userIds, DynamicObject templateDyn, Map<String, Object> params) {
        MessageInfo message = new MessageInfo();
        message.setType(templateDyn.getString("msgtype"));
        if (!getMsgChannel(templateDyn.getString("msgchannel"))) {
            return;
        }
        message.setNotifyType(templateDyn.getString("msgchannel"));
        for (Map.Entry<String, String> entry : messageTextMap.entrySet()) {
            String key = entry.getKey().toLowerCase(Locale.ENGLISH);
            if (key.endsWith("title")) {
                message.setTitle(entry.getValue());
            } else if (key.endsWith("content")) {
                message.setContent(entry.getValue());
            }
        }
        // 如果链接不为空， 设置消息的链接
        if (HRStringUtils.isNotEmpty(url)) {
            message.setContentUrl(url);
        }
        List<Long> bosUserIdsByPersonIds = getBosUserIdsByPersonIds(userIds);
        if (bosUserIdsByPersonIds == null) {
            return;
        }
        //添加过滤条件
        List<Long> filterIds = getFilterIds(bosUserIdsByPersonIds);
        if (HRCollUtil.isEmpty(filterIds)) {
            return;
        }
        message.setUserIds(filterIds);
        message.setSendTime(new Date());
        // The template must reference a msgentity, because its id is read without a null check.
        String dentityid = templateDyn.getDynamicObject("msgentity").getString("id");
        message.setEntityNumber(dentityid);
        message.setTemplateNumber(templateDyn.getString("number"));
        // Template parameters are resolved for the given business id, starting from an empty map.
        Map<String, Object> paramsParse = MessageTemplateParser.parserMessageTplParam(templateDyn.getString("number"), bizId, new HashMap<>(), templateDyn);
        // 未传入参数时使用空参数集合
        if (params == null) {
            params = new HashMap<>();
        }
        // Caller-supplied phone and email are copied into the parsed map under model_ keys.
        // Example: caller {"phone":"x"} yields model_phone=x, and after putAll the message params
        // hold phone=x plus every parsed entry. Parsed entries override caller entries with the
        // same key.
        if (params.containsKey("phone")) {
            paramsParse.put("model_phone", params.get("phone"));
        }
        if (params.containsKey("email")) {
            paramsParse.put("model_email", params.get("email"));
        }
        params.putAll(paramsParse);
        // params can only be empty here if both the caller map and the parsed map were empty.
        if (!HRMapUtils.isEmpty(params)) {
            message.setParams(params);
        }
        MessageCenterServiceHelper.sendMessage(message);
    }


    /**
     *  获取外部提供的短信白名单功能开关值及白名单
     * @return
     */
    public static Tuple<String, String> smsWhiteList() {
        // Returns ("1", whitelist) when the switch is on and ("0", "") otherwise; callers test
        // item1 against "1".
        IDevParamConfigExternalService iDevParamConfigExternalService = IDevParamConfigExternalService.getInstance();
        String configValue = iDevParamConfigExternalService.getValueByKey("sms_whitelist_enable");
        LOGGER.info("###SendMessageUtil.smsWhiteList getValueByKey, [sms_whitelist_enable] is:{}", configValue);
        // Boolean.parseBoolean accepts only "true" in any letter case, so a null, missing or other
        // value leaves the whitelist off.
        boolean whitelistEnable = Boolean.parseBoolean(configValue);

        if (whitelistEnable) {
            // 查询短信白名单（英文逗号连接）
            String smsWhiteListStr = iDevParamConfigExternalService.getValueByKey("sms_whitelist_str");
            return Tuple.create("1", smsWhiteListStr);
        }
        return Tuple.create("0", "");
    }

    /**
     * @param channel
     * 验证消息通道是否在上线范围内
     * @return
     */
    public static boolean getMsgChannel(String channel){
        // An empty channel is never allowed.
        if (HRStringUtils.isEmpty(channel)){
            return false;
        }
        IHomConfigService iHomConfigService = ServiceFactory.getService(IHomConfigService.class);
        // With no message_channel configuration every non-empty channel is allowed.
        String messageChannel = iHomConfigService.getConfVal("message_channel", "");
        if (HRStringUtils.isEmpty(messageChannel)){
            return true;
        }
        // Entries are matched exactly after splitting on commas, without trimming; e.g.
        // configuration "sms, email" allows "sms" and " email" but not "email".
        String[] split = messageChannel.split(",");
        return Arrays.asList(split).contains(channel);
    }


    /**
     * 过滤用户ID
     *
     * @param idList
     * @return
     */
    public static List<Long> getFilterIds(List<Long> idList) {
        Tuple<String, String> smsWhiteListConfig = smsWhiteList();
        // Filtering applies only when the list is non-empty, the switch is "1" and the whitelist
        // is non-empty; otherwise the input list itself is returned unchanged.
        if (!HRCollUtil.isEmpty(idList)
                && HRStringUtils.equals(smsWhiteListConfig.item1, "1")
                && !HRStringUtils.isEmpty(smsWhiteListConfig.item2)) {
            String item2 = smsWhiteListConfig.item2;
            List<String> split = Arrays.asList(item2.split(","));
            // Ids are compared by their decimal text; e.g. whitelist "1001,1002" and ids [1001,
            // 1003, null] give [1001].
            List<Long> result = idList.stream()
                    .filter(id -> !HRObjectUtils.isEmpty(id))
                    .filter(id -> split.contains(id.toString()))
                    .collect(Collectors.toList());
            if (HRCollUtil.isEmpty(result)) {
                return new ArrayList<>();
            }
            return result;
        }
        return idList;
    }

    /**
     * 按短信白名单过滤字符串列表（手机号、邮箱）
     *
     * @param strList
     * @return
     */
    public static List<String> getFilterStrList(List<String> strList) {
        Tuple<String, String> smsWhiteListConfig = smsWhiteList();
        // Uses the same whitelist rules as getFilterIds; entries must equal the phone or email
        // exactly, including case and spaces.
        if (!HRCollUtil.isEmpty(strList)
                && HRStringUtils.equals(smsWhiteListConfig.item1, "1")
                && !HRStringUtils.isEmpty(smsWhiteListConfig.item2)) {
            String item2 = smsWhiteListConfig.item2;
            List<String> split = Arrays.asList(item2.split(","));
            List<String> result = strList.stream()
                    .filter(id -> !HRObjectUtils.isEmpty(id))
                    .filter(split::contains)
                    .collect(Collectors.toList());
            if (HRCollUtil.isEmpty(result)) {
                return new ArrayList<>();
            }
            return result;
        }
        return strList;
    }

    /**
     * 根据的人员id查询人员对象的userId
     *
     * @param personIds 人员id列表
     * @return 返回user的userIdList
     */
    public static List<Long> getBosUserIdsByPersonIds(List<Long> personIds) {
        // The hrpi person service expects the person ids under the key "person".
        Map<String, List<Long>> idMaps = new HashMap<>(1);
        idMaps.put("person", personIds);
        @SuppressWarnings("unchecked")
        Map<String, Object> userIdMaps = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi",
                "IHRPIPersonService", "getUserIdByPersonInfo", new Object[]{idMaps});

        // Only an explicit false in "success" counts as failure; a missing flag goes on to read
        // the data.
        if (Boolean.FALSE.equals(userIdMaps.get("success"))) {
            // 操作失败
            return Collections.emptyList();
        }

        @SuppressWarnings("unchecked")
        Map<Long, Map<String, Object>> data = (Map<Long, Map<String, Object>>) userIdMaps.get("data");
        if (data == null) {
            return Collections.emptyList();
        }
        // One entry per person returned by the service, in the data map's iteration order; a
        // person with no "user" value contributes null.
        return data.entrySet().stream().map(entry -> (Long) entry.getValue().get("user")).collect(Collectors.toList());
    }

    /**
     * 根据员工编号获取bos中的用户id列表
     *
     * @param personNumberList
     * @return
     */
    public static List<Long> getBosUserIds(List<String> personNumberList) {
        // Only enabled users whose number is in the list are returned; unknown numbers are simply
        // absent, so the result may be shorter than the input.
        QFilter numberFilter = new QFilter("number", "in", personNumberList);
        QFilter enabelFilter = new QFilter("enable", "=", "1");
        DynamicObject[] bosUsers = BosUserRepository.getInstance().query("id", new QFilter[]{numberFilter, enabelFilter});
        List<Long> bosUserIdList = new ArrayList<>(bosUsers.length);
        for (DynamicObject bosUser : bosUsers) {
            bosUserIdList.add(bosUser.getLong("id"));
        }
        return bosUserIdList;
    }

    /**
     * 构建链接
     *
     * @param dynamicObject
     * @param map
     * @return
     */
    public static String buildURL(DynamicObject dynamicObject, Map<String, String> map) {
        // Example: id 5 and map {"a":"b"} give "<domain context url>/?cooperationId=5&a=b", though
        // the parameter order follows HashMap iteration and is not fixed.
        String contentUrl = UrlService.getDomainContextUrl();
        Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put("cooperationId", String.valueOf(dynamicObject.getLong("id")));
        // Entries in map are added after cooperationId, so a "cooperationId" key in map replaces
        // the record id.
        parameterMap.putAll(map);
        String paramString = parameterMap.entrySet().stream()
                .map(entry -> String.format(Locale.ROOT, "%s=%s", entry.getKey(), entry.getValue()))
                .collect(Collectors.joining("&"));
        return String.format(Locale.ROOT, "%s/?%s", contentUrl, paramString);
    }

    /**
     * Returns true whenever there is nothing to send or a prerequisite is missing; false only when
     * the message center reports success as false.
     */
    public static boolean sendMessage(MessageDTO messageDto) {
        List<Long> receiverBosUserIds = messageDto.getReceiverBosUserIds();
        List<String> phones = messageDto.getPhonesFromParams();
        List<String> emails = messageDto.getEmailsFromParams();
        String templateNumber = messageDto.getTemplateNumber();

        // A message needs at least one target: a user id, a phone or an email.
        if (HRCollUtil.isEmpty(receiverBosUserIds) && HRCollUtil.isEmpty(phones) && HRCollUtil.isEmpty(emails)) {
            LOGGER.warn("###SendMessageUtil.sendMessage bosUserIds && emails && phones is empty!");
            return true;
        }

        if (HRStringUtils.isBlank(templateNumber)) {
            LOGGER.warn("###SendMessageUtil.sendMessage templateNumb is empty! templateNumber:{}", templateNumber);
            return true;
        }

        // 短信白名单
        List<Long> filterUserIds = SendMessageUtil.getFilterIds(receiverBosUserIds);
        List<String> filterPhones = SendMessageUtil.getFilterStrList(phones);
        List<String> filterEmails = SendMessageUtil.getFilterStrList(emails);
        if (HRCollUtil.isEmpty(filterUserIds) && HRCollUtil.isEmpty(filterPhones) && HRCollUtil.isEmpty(filterEmails)) {
            LOGGER.warn("###SendMessageUtil.sendMessage filterUserIds is empty!");
            return true;
        }
        // Filtered phones and emails are written back into the DTO parameters only when the DTO
        // had them, so later parameter merging sees the filtered values.
        if (!HRCollUtil.isEmpty(phones)) {
            messageDto.setPhonesToParams(filterPhones);
        }
        if (!HRCollUtil.isEmpty(emails)) {
            messageDto.setEmailsToParams(filterEmails);
        }

        // 查询消息模板
        DynamicObject templateDyn = HomCommonRepository.queryDynamicObjectByNumber("msg_template",
                "",
                templateNumber);
        if (HRObjectUtils.isEmpty(templateDyn)) {
            LOGGER.warn("###SendMessageUtil.sendMessage templateDyn not find!, templateNumber:{}", templateNumber);
            return true;
        }

        // 判断是否开启消息通道
        String msgChannel = templateDyn.getString("msgchannel");
        // The template's channel becomes the notify type below, so a blank channel stops the send.
        if (HRStringUtils.isBlank(msgChannel)) {
            LOGGER.warn("###SendMessageUtil.sendMessage msgchannel is blank!");
            return true;
        }

        // 构建消息
        // messageTag
        MessageInfo message = new MessageInfo();
        message.setUserIds(filterUserIds);
        // A DTO tag takes precedence; otherwise the template name is used as the message tag.
        if (HRStringUtils.isBlank(messageDto.getTag())) {
            message.setMessageTag(new LocaleString(templateDyn.getString("name")));
        } else {
            message.setMessageTag(new LocaleString(
                    messageDto.getTag()));
        }

        // The template must reference a msgentity; its id is recorded on the DTO before the DTO is
        // passed to the special-parameter builder below.
        String dentityid = templateDyn.getDynamicObject("msgentity").getString("id");
        messageDto.setEntityNumber(dentityid);



        message.setContentUrl(messageDto.getContentUrl());
        message.setTemplateNumber(templateNumber);
        message.setMessageSenderName(new LocaleString(
                ResManager.loadKDString(
                        "系统发送",
                        "SendMessageUtil_3",
                        "hr-hom-business"
                )
        ));
        message.setNotifyType(msgChannel);

        // Parameter precedence runs from lowest to highest: values parsed from the template, then
        // the model_phone/model_email copies, then the DTO's own params, which override parsed
        // keys of the same name, then whatever buildSpecialParam adds.
        Map<String, Object> params = MessageTemplateParser.parserMessageTplParam(templateNumber, messageDto.getBizDataId(), new HashMap<>(), templateDyn);
        if (params.containsKey("phone")) {
            params.put("model_phone", params.get("phone"));
        }
        if (params.containsKey("email")) {
            params.put("model_email", params.get("email"));
        }
        if (!CollectionUtils.isEmpty(messageDto.getParams())){
            params.putAll(messageDto.getParams());
        }

        MessageParamBuildUtil.buildSpecialParam(params, messageDto);
        message.setParams(params);


        // Title and content are rendered from the merged params; keys are matched by their
        // lower-cased suffix, and empty values are skipped so they cannot blank out a title.
        Map<String, String> jsonContent = MessageTemplateParser.parserMessageEntity(templateNumber, messageDto.getBizDataId(), params, templateDyn);
        for (Map.Entry<String, String> entry : jsonContent.entrySet()) {
            if (!HRObjectUtils.isEmpty(entry.getValue())) {
                if (entry.getKey().toLowerCase(Locale.ENGLISH).endsWith("title")) {
                    message.setMessageTitle(new LocaleString(entry.getValue()));
                } else if (entry.getKey().toLowerCase(Locale.ENGLISH).endsWith("content")) {
                    message.setMessageContent(new LocaleString(entry.getValue()));
                }
            }
        }

        // Title fallback order: rendered title, then the DTO title, then the message tag, and
        // finally the plain content.
        if (HRObjectUtils.isEmpty(message.getMessageTitle())) {
            if (!HRStringUtils.isBlank(messageDto.getTitle())) {
                message.setMessageTitle(new LocaleString(messageDto.getTitle()));
            } else {
                if (!HRObjectUtils.isEmpty(message.getMessageTag())) {
                    message.setMessageTitle(message.getMessageTag());
                } else {
                    message.setMessageTitle(new LocaleString(message.getContent()));
                }
            }
        }
        message.setSource("hom");
        LOGGER.info("###SendMessageUtil.sendMessage message");
        // The single message is sent through the batch API; on failure the returned data is logged
        // as JSON.
        Map<String, Object> sendResult = MessageCenterServiceHelper.batchSendMessages(Collections.singletonList(message));
        if (Boolean.FALSE.equals(sendResult.get("success"))) {
            LOGGER.error("###SendMessageUtil.sendMessage,send result:{}", JSON.toJSONString(sendResult.get("data")));
            return false;
        }
        return true;
    }

    public static MessageDTO buildBaseMessageDTO(Long bizDataId, String templateNumber,
                                                 List<Long> userIds,
                                                 String nestBillNo, String msgTag) {
        // The business data id is used both as the data id and as the nested bill id, and the user
        // ids are stored as given.
        MessageDTO messageDto = new MessageDTO();
        messageDto.setReceiverBosUserIds(userIds);
        messageDto.setBizDataId(bizDataId);
        messageDto.setTag(msgTag);
        messageDto.setTemplateNumber(templateNumber);
        messageDto.setNestBillNo(nestBillNo);
        messageDto.setNestBillId(bizDataId);
        return messageDto;
    }

}
