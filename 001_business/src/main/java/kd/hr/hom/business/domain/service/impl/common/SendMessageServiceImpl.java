/*
 * Sends onboarding notifications by SMS, email, template messages and message-center messages for
 * onboarding bills. Most paths first turn a rule-engine scene into a message template number,
 * either from a fixed scene-to-template map or by asking the rule engine with the stored
 * onboarding bill. They then load the msg_template record by that number and use its msgchannel
 * value to look up an IMsgParamService implementation. When no implementation is found, they build
 * a MessageDTO and send it through SendMessageUtil. Batch methods loop over bills and record one
 * boolean or result map per key, and the direct SMS paths apply a phone whitelist read from the
 * module configuration.
 */
package kd.hr.hom.business.domain.service.impl.common;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.api.IMessageService;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.utils.SendMessageUtil;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.common.IHomConfigService;
import kd.hr.hom.business.domain.service.common.IHomRuleEngineService;
import kd.hr.hom.business.domain.service.common.ISendMessageService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.entity.MessageDTO;
import kd.hr.hom.common.enums.PositionTypeEnum;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;
import kd.sdk.hr.hom.business.msg.IMsgParamService;

/**
 * hr-hom-business
 * 消息发送实现类
 *
 */
public class SendMessageServiceImpl implements ISendMessageService {

    private static final Log logger = LogFactory.getLog(SendMessageServiceImpl.class);

    // 拆分场景号与消息模板
    private final Map<RuleEngineSceneNumberEnum, String> RULE_ENGINE_SCENE_NUMBER_MAP = new ImmutableMap.Builder<RuleEngineSceneNumberEnum, String>()
            .put(RuleEngineSceneNumberEnum.COLLECT_NOTICE_MESSAGE, "OBD005")
            .put(RuleEngineSceneNumberEnum.COLLECT_TASK_NOTICE_MESSAGE, "OBD014")
            .put(RuleEngineSceneNumberEnum.COLLECT_APPROVE_PASS, "OBD006")
            .put(RuleEngineSceneNumberEnum.COLLECT_APPROVE_FAIL, "OBD007")
            .put(RuleEngineSceneNumberEnum.COLLECT_APPROVE_REJECT, "OBD008")
            .put(RuleEngineSceneNumberEnum.NOTICE_APPOINTMENT, "OBD009")
            .put(RuleEngineSceneNumberEnum.MANAGE_NOTICE_TRANSFER, "OBD016")
            .put(RuleEngineSceneNumberEnum.DO_NOTICE_TRANSFER, "OBD015")
            .put(RuleEngineSceneNumberEnum.UNDO_NOTICE, "OBD017")
            .put(RuleEngineSceneNumberEnum.HOMSCE_CHECK_PASS_MESSAGE, "OBD018")
            .put(RuleEngineSceneNumberEnum.HOMSCE_CHECK_FAIL_MESSAGE, "OBD019").build();

    /**
     * Reloads the bill from hom_onbrdbilltpl using only the id of the passed object, so the rule
     * engine receives the stored record rather than whatever fields the caller's object happens to
     * carry. The reloaded bill is passed under the "onbrdbill" key to the map-based overload.
     */
    @Override
    public String getTextMessageTemplateNumber(String buNumber, RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum, DynamicObject onbrdBill) {
        Map<String, Object> map = new HashMap<>(2);
        DynamicObject dbOnbrdBill = getOnbrdBillById(onbrdBill.getLong("id"));
        map.put("onbrdbill", dbOnbrdBill);
        return getTextMessageTemplateNumber(buNumber, ruleEngineSceneNumberEnum, map);
    }

    /**
     * Resolves a template number in two steps. Scenes present in the fixed map return their
     * template number directly, and in that case buNumber and the parameter map are not consulted.
     * Any other scene is sent to the rule engine with its scene number, the business unit number
     * and the parameters, and the response's "result" entry is turned into a string. On an empty
     * response or any exception it logs and returns "", which every caller in this class treats as
     * "no template".
     */
    @Override
    public String getTextMessageTemplateNumber(String buNumber, RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum, Map<String, Object> map) {
        String messageNumber = RULE_ENGINE_SCENE_NUMBER_MAP.get(ruleEngineSceneNumberEnum);
        // For example, COLLECT_APPROVE_PASS returns "OBD006" here without calling the rule engine
        // at all.
        if (HRStringUtils.isNotEmpty(messageNumber)) {
            return messageNumber;
        }
        IHomRuleEngineService service = ServiceFactory.getService(IHomRuleEngineService.class);
        try {
            Map<String, Object> resultResp = service.callRuleEngineResult(ruleEngineSceneNumberEnum.getSceneNumber(), buNumber, map);
            // A non-empty response with no "result" entry makes result.toString() throw a
            // NullPointerException. The catch below handles it, so the method still ends with "".
            if (!HRObjectUtils.isEmpty(resultResp)) {
                Object result = resultResp.get("result");
                return result.toString();
            }
            logger.error("规则引擎获取短信消息模板失败");
        } catch (Exception exception) {
            logger.error("规则引擎获取短信消息模板失败", exception);
        }
        return "";
    }

    /**
     * Resolves the template for the bill and returns false when none is found. Otherwise it loads
     * the msg_template record by number and sends through the implementation registered for the
     * template's msgchannel. The concatMap is expected to hold recipient lists under the "email"
     * and "phone" keys; a missing key leaves that recipient list null on the DTO path.
     */
    @Override
    public boolean sendTextMessageWithOnbrdBill(String buNumber, DynamicObject onbrdBill, RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum, Map<String, List<String>> concatMap) {
        String textMessageTemplateNumber = getTextMessageTemplateNumber(buNumber, ruleEngineSceneNumberEnum, onbrdBill);
        if (StringUtils.isEmpty(textMessageTemplateNumber)) {
            return false;
        }
        long bizId = onbrdBill.getLong("id");
        String billNo = onbrdBill.getString("billno");
        DynamicObject templateDyn = HomCommonRepository.queryDynamicObjectByNumber("msg_template", "", textMessageTemplateNumber);
        IMsgParamService msgchannel = ServiceFactory.getImplService(IMsgParamService.class, templateDyn.getString("msgchannel"));
        // Fallback path when no channel implementation is registered: a base DTO carries the bill
        // id, template number and bill number, with the contact lists copied in as recipient
        // parameters.
        if (HRObjectUtils.isEmpty(msgchannel)) {
            MessageDTO messageDto = SendMessageUtil.buildBaseMessageDTO(bizId, textMessageTemplateNumber, null, billNo, null);
            messageDto.setEmailsToParams(concatMap.get("email"));
            messageDto.setPhonesToParams(concatMap.get("phone"));
            return SendMessageUtil.sendMessage(messageDto);
        }
        // The channel implementation receives the caller's contact map unchanged, the template
        // record, the bill as passed in and an empty extra-parameter map.
        return msgchannel.sendMessage(concatMap, templateDyn, onbrdBill, new HashMap<>());
    }

    /**
     * Loads the bill by id through the onboarding domain service and resolves the template once to
     * return false early when there is none. It then delegates to sendTextMessageWithOnbrdBill,
     * which resolves the template again from the same bill.
     */
    @Override
    public boolean sendTextMessage(String buNumber, Long bizId, RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum, Map<String, List<String>> concatMap, Map<String, String> paramMap) {
        QFilter qFilter = new QFilter("id", "=", bizId);
        DynamicObject onbrdBill = IOnbrdBillDomainService.getInstance().findOnbrdBill("", new QFilter[]{qFilter});
        String textMessageTemplateNumber = getTextMessageTemplateNumber(buNumber, ruleEngineSceneNumberEnum, onbrdBill);
        if (StringUtils.isEmpty(textMessageTemplateNumber)) {
            return false;
        }
        return sendTextMessageWithOnbrdBill(buNumber, onbrdBill, ruleEngineSceneNumberEnum, concatMap);
    }

    @Override
    public boolean sendTextByTemplate(String buNumber, Long bizId, RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum, List<Long> userIds, Map<String, String> paramMap) {
        QFilter qFilter = new QFilter("id", "=", bizId);
        DynamicObject onbrdBill = IOnbrdBillDomainService.getInstance().findOnbrdBill("", new QFilter[]{qFilter});
        String textMessageTemplateNumber = getTextMessageTemplateNumber(buNumber, ruleEngineSceneNumberEnum, onbrdBill);
        if (StringUtils.isEmpty(textMessageTemplateNumber)) {
            return false;
        }
        DynamicObject templateDyn = HomCommonRepository.queryDynamicObjectByNumber("msg_template", "", textMessageTemplateNumber);
        try {
            Map<String, String> messageTextMap = MessageTemplateParser.parserMessageTplNew(templateDyn.getString("number"), bizId, paramMap, templateDyn);
            // The bill number is put after parsing, so it replaces any "billno" value the parser
            // produced.
            messageTextMap.put("billno", onbrdBill.getString("billno"));
            // paramMap is passed through a raw Map cast because the utility's parameter type
            // differs from Map<String, String>.
            SendMessageUtil.sendMessageByTemplate(bizId, messageTextMap, "", userIds, templateDyn, (Map) paramMap);
            return true;
        } catch (Exception e) {
            logger.error("###SendMessageServiceImpl.sendTextByTemplate error:", e);
            return false;
        }
    }

    /**
     * Input is grouped as business unit number, then onboarding bill id, then a contact map with
     * "email" and "phone" lists. All ids are gathered and loaded in one query, and each bill is
     * then processed with its own business unit for template resolution. Results are keyed by bill
     * id only. If the same id appears under two business units, the later iteration overwrites the
     * earlier result.
     */
    @Override
    public Map<Long, Boolean> batchSendTextMessage(Map<String, Map<Long, Map<String, List<String>>>> listMap, RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum) {
        // Empty input returns an empty result without querying bills.
        if (listMap.isEmpty()) {
            return new HashMap<>();
        }
        Map<Long, Boolean> result = new HashMap<>();

        // The set removes ids repeated across business units. Its initial capacity is only the
        // number of business units, so it may grow.
        Set<Long> onbrdIds = new HashSet<>(listMap.size());
        listMap.values().forEach(onbrdMap -> onbrdIds.addAll(onbrdMap.keySet()));
        QFilter qFilter = new QFilter("id", "in", onbrdIds);
        DynamicObject[] onbrdBills = IOnbrdBillDomainService.getInstance().findOnbrdBills("", new QFilter[]{qFilter});
        // Indexes the loaded bills by id. If the query returned the same id twice, the merge
        // function keeps the later object.
        Map<Long, DynamicObject> onbrdBillMap = Stream.of(onbrdBills).collect(Collectors.toMap(
                onbrdBill1 -> onbrdBill1.getLong("id"),
                onbrdBill1 -> {
                    return onbrdBill1;
                }, (oldValue, newValue) -> {
                    return newValue;
                }));
        for (Map.Entry<String, Map<Long, Map<String, List<String>>>> stringMapEntry : listMap.entrySet()) {
            String buNumber = stringMapEntry.getKey();
            Map<Long, Map<String, List<String>>> value = stringMapEntry.getValue();
            for (Map.Entry<Long, Map<String, List<String>>> longListEntry : value.entrySet()) {
                Long onbrdId = longListEntry.getKey();
                DynamicObject onbrdBill = onbrdBillMap.get(onbrdId);
                String textMessageTemplateNumber = getTextMessageTemplateNumber(buNumber, ruleEngineSceneNumberEnum, onbrdBill);
                // A missing template marks this bill false and moves on, so one unmatched bill
                // does not stop the rest of the batch.
                if (StringUtils.isEmpty(textMessageTemplateNumber)) {
                    result.put(onbrdId, Boolean.FALSE);
                    logger.info("###SendMessageServiceImpl.batchSendTextMessage textMessageTemplateNumber is empty! onbrdId:{}, ruleEngineSceneNumberEnum:{}", onbrdId, ruleEngineSceneNumberEnum.getSceneNumber());
                    continue;
                }
                String billNo = onbrdBill.getString("billno");
                MessageDTO messageDto = SendMessageUtil.buildBaseMessageDTO(onbrdId, textMessageTemplateNumber, null, billNo, null);
                // Missing contact keys become empty lists on the DTO. The channel path below
                // instead receives the original contact map, with the keys still absent.
                List<String> emailList = longListEntry.getValue().getOrDefault("email", new ArrayList<>());
                List<String> phoneList = longListEntry.getValue().getOrDefault("phone", new ArrayList<>());

                messageDto.setEmailsToParams(emailList);
                messageDto.setPhonesToParams(phoneList);
                DynamicObject templateDyn = HomCommonRepository.queryDynamicObjectByNumber("msg_template", "", textMessageTemplateNumber);
                IMsgParamService msgchannel = ServiceFactory.getImplService(IMsgParamService.class, templateDyn.getString("msgchannel"));
                if (HRObjectUtils.isEmpty(msgchannel)) {
                    result.put(longListEntry.getKey(), SendMessageUtil.sendMessage(messageDto));
                    continue;
                }
                // Each bill's result is the boolean returned by the channel implementation, or by
                // SendMessageUtil on the fallback path.
                result.put(longListEntry.getKey(), msgchannel.sendMessage(longListEntry.getValue(), templateDyn, onbrdBill, new HashMap<>()));
            }
        }
        return result;
    }

    /**
     * Returns a map with "success" and "message" keys. It resolves the template from the stored
     * bill, parses the message text from the template and bizId, and reports a localized message
     * when either step fails. The actual send depends on the template's channel: with no
     * registered implementation a DTO goes through SendMessageUtil, and otherwise the parsed text
     * is sent as a plain SMS to phoneList through the whitelist filter.
     */
    @Override
    public Map<String, Object> sendShortInfo(String buNumber, Long bizId, RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum, List<String> phoneList) {
        Map<String, Object> resultMap = new HashMap<>(3);
        Map<String, Object> map = new HashMap<>(2);
        DynamicObject onbrdBill = getOnbrdBillById(bizId);
        map.put("onbrdbill", onbrdBill);
        String textMessageTemplateNumber = getTextMessageTemplateNumber(buNumber, ruleEngineSceneNumberEnum, map);
        if (StringUtils.isEmpty(textMessageTemplateNumber)) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("规则引擎匹配消息模板失败，请联系管理员", "SendMessageServiceImpl_0", "hr-hom-business"));
            return resultMap;
        }
        String messageContext = "";
        try {
            messageContext = MessageTemplateParser.getMessageContext(textMessageTemplateNumber, bizId);
        } catch (Exception exception) {
            logger.error("sendShortInfo error", exception);
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("消息模板内容解析报错,请联系管理员", "SendMessageServiceImpl_2", "hr-hom-business"));
            return resultMap;
        }
        String billNo = onbrdBill.getString("billno");
        MessageDTO messageDto = SendMessageUtil.buildBaseMessageDTO(bizId, textMessageTemplateNumber, null, billNo, null);
        messageDto.setContent(messageContext);
        messageDto.setPhonesToParams(phoneList);
        // The result starts as a failure and is switched to success only when the chosen send
        // returns true, so a send that returns false reports success=false with a null message.
        resultMap.put("success", Boolean.FALSE);
        resultMap.put("message", null);
        DynamicObject templateDyn = HomCommonRepository.queryDynamicObjectByNumber("msg_template", "", textMessageTemplateNumber);
        IMsgParamService msgchannel = ServiceFactory.getImplService(IMsgParamService.class, templateDyn.getString("msgchannel"));
        if (HRObjectUtils.isEmpty(msgchannel)) {
            if (SendMessageUtil.sendMessage(messageDto)) {
                resultMap.put("success", Boolean.TRUE);
                resultMap.put("message", null);
            }
        } else {
            // On this branch the channel implementation is only used to choose the path; the SMS
            // itself goes through sendTextMessageService with the parsed content.
            if (sendTextMessageService(messageContext, phoneList)) {
                resultMap.put("success", Boolean.TRUE);
                resultMap.put("message", null);
            }
        }
        return resultMap;
    }

    private DynamicObject getOnbrdBillById(Long bizId) {
        return HomCommonRepository.queryDynamicObjectByPk("hom_onbrdbilltpl", "", bizId);
    }

    /**
     * Input is grouped by business unit number, and each object refers to its bill through an
     * "onbrd" reference. Results are keyed by each object's own id string, not the bill id. Each
     * value is a map holding a "success" flag and, only for template-matching failures, a
     * localized message.
     */
    @Override
    public Map<String, Object> batchSendShortInfo(Map<String, List<DynamicObject>> paramMap, RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum, List<Long> ids) {
        Map<String, Object> resultMap = new HashMap<>(3);
        logger.info("batchSendShortInfo-start");
        for (Map.Entry<String, List<DynamicObject>> stringListEntry : paramMap.entrySet()) {
            String buNumber = stringListEntry.getKey();
            List<DynamicObject> value = stringListEntry.getValue();
            for (DynamicObject dynamicObject : value) {
                DynamicObject onbrdObj = dynamicObject.getDynamicObject("onbrd");
                // The reloaded bill feeds the rule engine and supplies bizId and billno, while
                // phone and email are read from the "onbrd" reference, and the channel
                // implementation below is also given that reference.
                DynamicObject dbOnbrdBill = getOnbrdBillById(onbrdObj.getLong("id"));
                Map<String, Object> map = new HashMap<>(2);
                map.put("onbrdbill", dbOnbrdBill);
                String textMessageTemplateNumber = getTextMessageTemplateNumber(buNumber, ruleEngineSceneNumberEnum, map);
                // When no template matches, the entry gets success=false with a localized text and
                // the loop goes on to the next object.
                if (StringUtils.isEmpty(textMessageTemplateNumber)) {
                    Map<String, Object> successHashMap = new HashMap<>(3);
                    String id = dynamicObject.getString("id");
                    successHashMap.put("success", Boolean.FALSE);
                    successHashMap.put("message", ResManager.loadKDString("匹配规则引擎失败;", "SendMessageServiceImpl_1", "hr-hom-business"));
                    resultMap.put(id, successHashMap);
                    continue;
                }
                String phone = onbrdObj.getString("phone");
                String email = onbrdObj.getString("peremail");
                long bizId = dbOnbrdBill.getLong("id");
                String billNo = dbOnbrdBill.getString("billno");
                Map<String, List<String>> concatMap = new HashMap<>();
                // Each recipient list holds exactly one value, the bill's phone or personal email.
                concatMap.put("phone", Collections.singletonList(phone));
                concatMap.put("email", Collections.singletonList(email));
                DynamicObject templateDyn = HomCommonRepository.queryDynamicObjectByNumber("msg_template", "", textMessageTemplateNumber);
                IMsgParamService msgchannel = ServiceFactory.getImplService(IMsgParamService.class, templateDyn.getString("msgchannel"));
                boolean sent;
                if (!HRObjectUtils.isEmpty(msgchannel)) {
                    sent = msgchannel.sendMessage(concatMap, templateDyn, onbrdObj, new HashMap<>());
                } else {
                    MessageDTO messageDto = SendMessageUtil.buildBaseMessageDTO(bizId, textMessageTemplateNumber, null, billNo, null);
                    messageDto.setEmailsToParams(Collections.singletonList(email));
                    messageDto.setPhonesToParams(Collections.singletonList(phone));
                    sent = SendMessageUtil.sendMessage(messageDto);
                }
                String id = dynamicObject.getString("id");
                Map<String, Object> successHashMap = new HashMap<>(3);
                successHashMap.put("success", sent);
                successHashMap.put("message", null);
                resultMap.put(id, successHashMap);
            }
        }
        logger.info("batchSendShortInfo-end");
        return resultMap;
    }

    /**
     * All three maps are keyed by the same business id: the first maps it to a template id, and
     * the third maps it to an onboarding bill id. Templates are loaded by id in one query. Each
     * key of the phone map is then resolved to its template and bill, and the message is sent to
     * the phone and personal email stored on the bill. Send results are discarded, and the method
     * returns early with nothing sent when no template is found.
     */
    @Override
    public void batchSendShortInfo(Map<Long, Long> bizIdAndMessageTplIdMap, Map<Long, List<String>> bizIdAndPhoneListMap, Map<Long, Long> bizIdAndOnbrdIdMap) {
        logger.info("batchSendShortInfo-start");
        DynamicObject[] templateObjs = HomCommonRepository.queryDynamicObjectByPks("msg_template", "", bizIdAndMessageTplIdMap.values().toArray(new Object[0]));
        if (templateObjs == null || templateObjs.length == 0) {
            return;
        }
        Map<Long, DynamicObject> templateObjsMap = Arrays.stream(templateObjs).collect(Collectors.toMap(
                templateObj -> templateObj.getLong("id"),
                templateObj -> {
                    return templateObj;
                }));
        for (Map.Entry<Long, List<String>> longListEntry : bizIdAndPhoneListMap.entrySet()) {
            // Two-step lookup: for a business id of 7 mapped to template id 100, the record stored
            // under 100 is used. Keys without a mapped or loaded template are skipped.
            DynamicObject dynamicObject = templateObjsMap.get(bizIdAndMessageTplIdMap.get(longListEntry.getKey()));
            if (Objects.isNull(dynamicObject)) {
                continue;
            }
            String templateNumber = dynamicObject.getString("number");
            Long businessId = bizIdAndOnbrdIdMap.get(longListEntry.getKey());
            // The bill is loaded once per entry, and its bill number, phone and email drive both
            // sending paths.
            DynamicObject onbrdObj = HomCommonRepository.queryDynamicObjectByPk("hom_onbrdbilltpl", "", businessId);
            String billNo = onbrdObj.getString("billno");
            MessageDTO messageDto = SendMessageUtil.buildBaseMessageDTO(businessId, templateNumber, null, billNo, null);
            String phone = onbrdObj.getString("phone");
            String email = onbrdObj.getString("peremail");
            Map<String, List<String>> concatMap = new HashMap<>();
            concatMap.put("phone", Collections.singletonList(phone));
            concatMap.put("email", Collections.singletonList(email));
            // The template is looked up again by its number to read msgchannel, which picks the
            // same channel-or-fallback choice as the other methods.
            DynamicObject templateDyn = HomCommonRepository.queryDynamicObjectByNumber("msg_template", "", templateNumber);
            IMsgParamService msgchannel = ServiceFactory.getImplService(IMsgParamService.class, templateDyn.getString("msgchannel"));
            if (!HRObjectUtils.isEmpty(msgchannel)) {
                msgchannel.sendMessage(concatMap, templateDyn, onbrdObj, new HashMap<>());
            } else {
                messageDto.setEmailsToParams(Collections.singletonList(email));
                messageDto.setPhonesToParams(Collections.singletonList(phone));
                SendMessageUtil.sendMessage(messageDto);
            }

        }
        logger.info("batchSendShortInfo-end");
    }

    /**
     * Logs the business id and sends the email described by emailInfoMap. The result is whatever
     * sendMailInfo returns.
     */
    @Override
    public boolean sendmail(String buNumber, Long bizId, Map<String, Object> emailInfoMap, RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum) {
        logger.info(MessageFormat.format("sendmail-start-bizId is {0}", bizId));
        return sendMailInfo(emailInfoMap);
    }

    /**
     * Builds an EmailInfo from map keys: "title" and "content" as strings, and "receiver",
     * "attachments" and "attachmentnames" only when they are Lists. Content is always marked as
     * HTML. A null or empty map returns false, and any exception, including a ClassCastException
     * from a non-string title or content, is logged and returns false.
     */
    private boolean sendMailInfo(Map<String, Object> emailInfoMap) {
        try {
            if (CollectionUtils.isEmpty(emailInfoMap)) {
                return false;
            }
            EmailInfo emailInfo = new EmailInfo();
            emailInfo.setTitle((String)emailInfoMap.get("title"));
            Object receiver = emailInfoMap.get("receiver");
            // Values that are not Lists are ignored, and the EmailInfo is sent without receivers,
            // attachments or attachment names.
            if (receiver instanceof List) {
                List<String> receiverList = (List) receiver;
                emailInfo.setReceiver(receiverList);
            }
            emailInfo.setContentMimeType("HTML");
            emailInfo.setContent((String)emailInfoMap.get("content"));
            Object attachments = emailInfoMap.get("attachments");
            if (attachments instanceof List) {
                List<byte[]> attachmentsList = (List) attachments;
                emailInfo.setAttachments(attachmentsList);
            }
            Object attachmentNames = emailInfoMap.get("attachmentnames");
            if (attachmentNames instanceof List) {
                emailInfo.setAttachmentNames((List)attachmentNames);
            }
            IMessageService messageService = ServiceFactory.getService(IMessageService.class);
            messageService.sendEmail(emailInfo);
            logger.info("sendmail-end-resultMap success");
            return true;
        } catch (Exception exception) {
            logger.error("###sendMailInfo exception:", exception);
            return false;
        }
    }

    /**
     * Sends each map value on its own. Failures are caught and logged inside sendMailInfo, so one
     * bad entry does not stop the rest, and no per-entry result is returned.
     */
    @Override
    public void batchSendmail(Map<Long, Map<String, Object>> params) {
        logger.info("batchSendmail-satrt");
        for (Map.Entry<Long, Map<String, Object>> mapEntry : params.entrySet()) {
            sendMailInfo(mapEntry.getValue());
        }
        logger.info("batchSendmail-end");
    }

    /**
     * When the whitelist is enabled, only phones found in the whitelist string are kept. The check
     * is a substring test on the whole configured string, so a phone is kept whenever its text
     * appears anywhere in it. If filtering leaves no phone, the method returns true without
     * sending. Any exception, including one from a null phoneList, returns false.
     */
    private boolean sendTextMessageService(String messageContext, List<String> phoneList) {
        try {
            ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
            shortMessageInfo.setMessage(messageContext);
            Tuple<String, String> sysWhiteListConfig = smsWhiteList();
            // The filter keeps every phone when the first tuple item is not "1", and otherwise
            // only phones contained in the second item.
            phoneList = phoneList.stream().filter(phone -> {
                return !HRStringUtils.equals(sysWhiteListConfig.item1, "1") || sysWhiteListConfig.item2.contains(phone);
            }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(phoneList)) {
                return true;
            }
            shortMessageInfo.setPhone(phoneList);
            IMessageService messageService = ServiceFactory.getService(IMessageService.class);
            messageService.sendShortMessage(shortMessageInfo);
            return true;
        } catch (Exception exception) {
            logger.error("sendTextMessageService exception", exception);
        }
        return false;
    }

    /**
     * Reads the whitelist switch with a default of "0", so a missing setting disables filtering.
     * The tuple's first item is "1" or "0", and the second is the raw whitelist string when
     * enabled and "" otherwise.
     */
    private Tuple<String, String> smsWhiteList() {
        String smsWhiteListEnable = ServiceFactory.getService(IHomConfigService.class).getConfVal("sms_whitelist_enable", "0");
        if ("1".equals(smsWhiteListEnable)) {
            String smsWhiteListStr = ServiceFactory.getService(IHomConfigService.class).getConfVal("sms_whitelist_str", "");
            return Tuple.create("1", smsWhiteListStr);
        }
        return Tuple.create("0", "");
    }


    /**
     * The passed object reaches its bill through an "onboard" reference, which supplies the
     * business unit number, bill id, phone and personal email. The bill is loaded through the
     * domain service to resolve the template, and the method returns false when no template
     * matches. Otherwise it sends through the channel implementation or the DTO fallback.
     */
    @Override
    public boolean sendMessageNew(DynamicObject dynamicObject, RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum) {
        String buNumber = dynamicObject.getString("onboard.org.number");
        Long bizId = dynamicObject.getLong("onboard.id");
        QFilter qFilter = new QFilter("id", "=", bizId);
        DynamicObject onbrdBill = IOnbrdBillDomainService.getInstance().findOnbrdBill("", new QFilter[]{qFilter});
        String templateNumber = getTextMessageTemplateNumber(buNumber, ruleEngineSceneNumberEnum, onbrdBill);
        String billNo = onbrdBill.getString("billno");
        String phone = dynamicObject.getString("onboard.phone");
        DynamicObject templateDyn = HomCommonRepository.queryDynamicObjectByNumber("msg_template", "", templateNumber);
        String email = dynamicObject.getString("onboard.peremail");
        if (!Objects.isNull(dynamicObject) && !HRStringUtils.isEmpty(templateNumber)) {
            String msgchannel = templateDyn.getString("msgchannel");
            IMsgParamService service = ServiceFactory.getImplService(IMsgParamService.class, msgchannel);
            if (HRObjectUtils.isEmpty(service)) {
                MessageDTO messageDto = SendMessageUtil.buildBaseMessageDTO(bizId, templateNumber, null, billNo, null);
                messageDto.setEmailsToParams(Collections.singletonList(email));
                messageDto.setPhonesToParams(Collections.singletonList(phone));
                return SendMessageUtil.sendMessage(messageDto);
            }
            // The channel implementation receives one-element phone and email lists under the same
            // keys used elsewhere in this class.
            List<String> phoneList = new ArrayList<>();
            phoneList.add(phone);
            List<String> emailList = new ArrayList<>();
            emailList.add(email);
            Map<String, List<String>> targetMap = new HashMap<>();
            targetMap.put("phone", phoneList);
            targetMap.put("email", emailList);
            return service.sendMessage(targetMap, templateDyn, onbrdBill, new HashMap<>());
        }
        return false;
    }

    /**
     * Input maps each bill id to a list of maps from user id to a contact map that holds at least
     * "name". Only bills found by the query are processed, so ids with no bill get no result
     * entry.
     */
    @Override
    public Map<Long, Boolean> sendMessage(Map<Long, List<Map<Long, Map<String, String>>>> onbrdIdAndPhone, RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum) {
        QFilter filter = new QFilter("id", "in", onbrdIdAndPhone.keySet());
        DynamicObject[] onbrdBills = IOnbrdBillDomainService.getInstance().findOnbrdBills("", new QFilter[]{filter});
        Map<Long, Boolean> result = Maps.newHashMapWithExpectedSize(onbrdIdAndPhone.size());
        for (DynamicObject onbrdBill : onbrdBills) {
            sendLeaderAndTeacherMsg(onbrdIdAndPhone, ruleEngineSceneNumberEnum, result, onbrdBill);
        }
        return result;
    }

    /**
     * Sends one template message per recipient user, filling position type, position name and
     * person name as template parameters. The result for the bill is overwritten on each send, so
     * it ends up holding the outcome of the last recipient processed.
     */
    private void sendLeaderAndTeacherMsg(Map<Long, List<Map<Long, Map<String, String>>>> onbrdIdAndPhone, RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum, Map<Long, Boolean> result, DynamicObject onbrdBill) {
        String buNumber = onbrdBill.getString("org.number");
        Long bizId = onbrdBill.getLong("id");
        List<Map<Long, Map<String, String>>> onbrdIdAndPhoneList = onbrdIdAndPhone.get(bizId);
        if (!CollectionUtils.isEmpty(onbrdIdAndPhoneList)) {
            for (Map<Long, Map<String, String>> phoneAndPerson : onbrdIdAndPhoneList) {
                for (Map.Entry<Long, Map<String, String>> entry : phoneAndPerson.entrySet()) {
                    Map<String, String> concat = entry.getValue();
                    String personName = concat.get("name");
                    Map<String, String> params = new HashMap<>(3);

                    // The position type is compared with three enum values. A type matching none
                    // of them leaves only "personname" in the parameters.
                    String positionType = onbrdBill.getString("apositiontype");
                    // 是否按岗位管理
                    if (PositionTypeEnum.POSITIONTYPE_POSITION.getValue().equals(positionType)) {
                        String positionMsg = ResManager.loadKDString("岗位", "SendMessageServiceImpl_4", "hr-hom-business");
                        // The reference is checked before its name is read, so a bill without a
                        // position yields an empty position name.
                        String positionName = onbrdBill.getString("aposition") != null ? onbrdBill.getString("aposition.name") : "";
                        params.put("positiontype", positionMsg);
                        params.put("positionname", positionName);
                    }
                    // 是否按标准岗位管理
                    if (PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue().equals(positionType)) {
                        String positionMsg = ResManager.loadKDString("标准岗位", "SendMessageServiceImpl_5", "hr-hom-business");
                        String positionName = onbrdBill.getString("stdposition") != null ? onbrdBill.getString("stdposition.name") : "";
                        params.put("positiontype", positionMsg);
                        params.put("positionname", positionName);
                    }
                    // 是否不按岗位管理
                    if (PositionTypeEnum.POSITIONTYPE_JOB.getValue().equals(positionType)) {
                        String positionMsg = ResManager.loadKDString("职位", "SendMessageServiceImpl_6", "hr-hom-business");
                        // Here the job name is read directly, and a null value becomes "".
                        String positionName = Optional.ofNullable(onbrdBill.getString("ajob.name")).orElse("");
                        params.put("positiontype", positionMsg);
                        params.put("positionname", positionName);
                    }
                    params.put("personname", personName);
                    List<Long> userIds = ImmutableList.of(entry.getKey());
                    // The user id from the map entry is the only receiver for this send.
                    result.put(bizId, sendTextByTemplate(buNumber, bizId, ruleEngineSceneNumberEnum, userIds, params));
                }
            }
        }
    }

    /**
     * Sends one SMS directly. When the whitelist is enabled and the phone is not found in it, the
     * method returns true without sending, so the caller sees success. Any exception is logged and
     * returns false.
     */
    @Override
    public boolean sendMessage(String phone, String messageContext) {
        try {
            ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
            shortMessageInfo.setMessage(messageContext);
            shortMessageInfo.setPhone(ImmutableList.of(phone));
            Tuple<String, String> sysWhiteListConfig = smsWhiteList();
            if (HRStringUtils.equals(sysWhiteListConfig.item1, "1") && !sysWhiteListConfig.item2.contains(phone)) {
                return true;
            }
            IMessageService messageService = ServiceFactory.getService(IMessageService.class);
            messageService.sendShortMessage(shortMessageInfo);
            return true;
        } catch (Exception exception) {
            logger.error("sendTextMessageService exception", exception);
        }
        return false;
    }

    /**
     * Sends to each bill's own phone and personal email using the scene's template, with the
     * business unit taken from the bill's organization number. Ids with no bill get no entry in
     * the result.
     */
    @Override
    public Map<Long, Boolean> sendMessage(Collection<Long> onbrdIds, RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum) {
        Map<Long, Boolean> result = Maps.newHashMapWithExpectedSize(onbrdIds.size());
        QFilter qFilter = new QFilter("id", "in", onbrdIds);
        DynamicObject[] onbrdBills = IOnbrdBillDomainService.getInstance().findOnbrdBills("", new QFilter[]{qFilter});
        for (DynamicObject onbrdBill : onbrdBills) {
            String buNumber = onbrdBill.getString("org.number");
            Long bizId = onbrdBill.getLong("id");
            // Guava's ImmutableList.of rejects null, so a null phone or email throws a
            // NullPointerException out of the whole loop.
            List<String> phoneList = ImmutableList.of(onbrdBill.getString("phone"));
            List<String> emailList = ImmutableList.of(onbrdBill.getString("peremail"));
            Map<String, List<String>> concatMap = new HashMap<>();
            concatMap.put("phone", phoneList);
            concatMap.put("email", emailList);
            result.put(bizId, sendTextMessageWithOnbrdBill(buNumber, onbrdBill, ruleEngineSceneNumberEnum, concatMap));
        }
        return result;
    }

    /**
     * Emails each bill's personal address, using mailTile as the subject and the bill's
     * organization number for template resolution. Results are keyed by bill id, and only bills
     * found by the query appear.
     */
    @Override
    public Map<Long, Boolean> sendEmails(Collection<Long> onbrdIds, RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum, String mailTile) {
        Map<Long, Boolean> result = Maps.newHashMapWithExpectedSize(onbrdIds.size());
        QFilter qFilter = new QFilter("id", "in", onbrdIds);
        DynamicObject[] onbrdBills = IOnbrdBillDomainService.getInstance().findOnbrdBills("", new QFilter[]{qFilter});
        for (DynamicObject onbrdBill : onbrdBills) {
            String buNumber = onbrdBill.getString("org.number");
            Long bizId = onbrdBill.getLong("id");
            String email = onbrdBill.getString("peremail");
            result.put(bizId, sendEmailMessage(buNumber, onbrdBill, ruleEngineSceneNumberEnum, email, mailTile));
        }
        return result;
    }

    /**
     * Resolves the template and parses its content for the bill, returning false when either
     * fails. The title and content are then passed on through an email-style map. The final send
     * goes through transferEmailToMsgTemplate, which takes its recipients from the bill's own
     * personal email and phone.
     */
    @Override
    public boolean sendEmailMessage(String buNumber, DynamicObject onbrdBill, RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum, String email, String mailTile) {
        String textMessageTemplateNumber = getTextMessageTemplateNumber(buNumber, ruleEngineSceneNumberEnum, onbrdBill);
        if (StringUtils.isEmpty(textMessageTemplateNumber)) {
            return false;
        }
        String messageContext = "";
        Long bizId = onbrdBill.getLong("id");
        try {
            messageContext = MessageTemplateParser.getMessageContext(textMessageTemplateNumber, bizId);
        } catch (Exception exception) {
            logger.error("解析消息内容报错", exception);
            return false;
        }
        // ImmutableList.of throws a NullPointerException if email is null.
        List<String> receiverList = ImmutableList.of(email);
        Map<String, Object> emailInfoMap = new HashMap<>(16);
        emailInfoMap.put("title", mailTile);
        emailInfoMap.put("receiver", receiverList);
        emailInfoMap.put("copyreceiver", receiverList);
        emailInfoMap.put("secretreceiver", receiverList);
        emailInfoMap.put("content", messageContext);
        return transferEmailToMsgTemplate(emailInfoMap, bizId, textMessageTemplateNumber, onbrdBill);
    }

    /**
     * Reads only "title" and "content" from the map and sends a template DTO through
     * SendMessageUtil, with the bill's personal email and phone as recipient parameters. The
     * result is the utility's boolean.
     */
    private boolean transferEmailToMsgTemplate(Map<String, Object> emailInfoMap, Long bizId, String templateNumber, DynamicObject onbrdBill) {
        String billNo = onbrdBill.getString("billno");
        String email = onbrdBill.getString("peremail");
        String phone = onbrdBill.getString("phone");
        String title = (String)emailInfoMap.get("title");
        String content = (String)emailInfoMap.get("content");
        MessageDTO messageDto = SendMessageUtil.buildBaseMessageDTO(bizId, templateNumber, null, billNo, null);
        messageDto.setContent(content);
        messageDto.setTitle(title);
        messageDto.setEmailsToParams(Collections.singletonList(email));
        messageDto.setPhonesToParams(Collections.singletonList(phone));
        return SendMessageUtil.sendMessage(messageDto);
    }

    /**
     * hr-hom-business
     * 发送消息
     *
     * @param dys       单据
     * @param personIds 接收者
     * @return 单据主键与消息id的映射
     */
    @Override
    @Deprecated
    public Map<Long, Long> sendMessage(DynamicObject[] dys, List<Long> personIds, Map<String, String> params) {
        // Deprecated path that uses a fixed template number, sends a message-center message per
        // bill and maps each bill's primary key to the message id returned by the message center.
        String templateNumber = "OBD020";
        HashMap<Long, Long> map = new HashMap<>();
        for (DynamicObject dy : dys) {
            if (HRStringUtils.isEmpty(templateNumber)) {
                map.put((Long) dy.getPkValue(), 0L);
            }
            // The tuple's first item becomes the message title and the second the message content.
            Tuple<String, String> messageContext = MessageTemplateParser.getMessageContextTuple(templateNumber, dy.getLong("id"));
            MessageInfo message = new MessageInfo();
            message.setType("message");
            message.setContent(messageContext.item2);
            message.setTitle(messageContext.item1);
            List<Long> filterIds = SendMessageUtil.getFilterIds(personIds);
            // A bill is skipped and gets no entry when the filtered receiver list is empty.
            if (!HRCollUtil.isEmpty(filterIds)) {
                message.setUserIds(filterIds);
                message.setSendTime(new Date(System.currentTimeMillis()));
                message.setTag(ResManager.loadKDString("入职协作", "SendMessageUtil_2", "hr-hom-business"));
                message.setContentUrl(SendMessageUtil.buildURL(dy, params));
                // The returned message id is stored against the bill's primary key.
                long sendMessage = MessageCenterServiceHelper.sendMessage(message);
                map.put((Long) dy.getPkValue(), sendMessage);
            }
        }
        return map;
    }

    @Override
    public void sendMessageByTemplateNumber(MessageDTO messageDto) {
        SendMessageUtil.sendMessage(messageDto);
    }
}
