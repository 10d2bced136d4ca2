/*
 * Declares sending of onboarding notices by text message, short message, email and message center.
 * Most methods take a business unit number and a RuleEngineSceneNumberEnum.
 * getTextMessageTemplateNumber turns those inputs, plus a bill or a map, into a template number.
 * Single sends return a boolean; batch sends mostly return per-id Boolean maps.
 */
package kd.hr.hom.business.domain.service.common;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hom.common.entity.MessageDTO;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;

/**
 * 入职消息（短信、邮件、消息中心）发送服务
 */
public interface ISendMessageService {

    /**
     * The two overloads differ only in whether the data comes from an onboarding bill or a map.
     */
    String getTextMessageTemplateNumber(String buNumber, RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum,
        DynamicObject onbrdBill);

    String getTextMessageTemplateNumber(String buNumber, RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum,
        Map<String, Object> map);

    boolean sendTextMessageWithOnbrdBill(String buNumber, DynamicObject onbrdBill,
        RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum, Map<String, List<String>> concatMap);

    /**
     * Sends by business id, with a contact map and template parameters. sendTextByTemplate instead
     * targets user ids.
     */
    boolean sendTextMessage(String buNumber, Long bizId, RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum,
        Map<String, List<String>> concatMap, Map<String, String> paramMap);

    boolean sendTextByTemplate(String buNumber, Long bizId, RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum,
        List<Long> userIds, Map<String, String> paramMap);

    /**
     * The outer key is a String, and each inner map is keyed by a Long id whose contacts are
     * grouped by String keys. The result is keyed by Long id.
     */
    Map<Long, Boolean> batchSendTextMessage(Map<String, Map<Long, Map<String, List<String>>>> listMap,
        RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum);

    Map<String, Object> sendShortInfo(String buNumber, Long bizId,
        RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum, List<String> phoneList);

    /**
     * Short-message batch sending has two forms. This one groups bills by String key and returns a
     * map. The void one below takes per-business-id template, phone and onboarding id maps.
     */
    Map<String, Object> batchSendShortInfo(Map<String, List<DynamicObject>> paramMap,
        RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum, List<Long> ids);

    void batchSendShortInfo(Map<Long, Long> bizIdAndMessageTplIdMap, Map<Long, List<String>> bizIdAndPhoneListMap,
        Map<Long, Long> bizIdAndOnbrdIdMap);

    boolean sendmail(String buNumber, Long bizId, Map<String, Object> emailInfoMap,
        RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum);

    void batchSendmail(Map<Long, Map<String, Object>> params);

    boolean sendMessageNew(DynamicObject dynamicObject, RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum);

    Map<Long, Boolean> sendMessage(Map<Long, List<Map<Long, Map<String, String>>>> onbrdIdAndPhone,
        RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum);

    /**
     * The only sendMessage overload with no scene: a phone number and ready message content.
     */
    boolean sendMessage(String phone, String messageContext);

    Map<Long, Boolean> sendMessage(Collection<Long> onbrdIds, RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum);

    Map<Long, Boolean> sendEmails(Collection<Long> onbrdIds, RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum,
        String mailTile);

    boolean sendEmailMessage(String buNumber, DynamicObject onbrdBill,
        RuleEngineSceneNumberEnum ruleEngineSceneNumberEnum, String email, String mailTile);

    /**
     * Marked deprecated, so uses get a compile warning. Unlike the other sendMessage overloads, it
     * returns Long values keyed by Long.
     */
    @Deprecated
    Map<Long, Long> sendMessage(DynamicObject[] dys, List<Long> personIds, Map<String, String> params);

    /**
     * Takes everything in one MessageDTO, including the template number.
     */
    void sendMessageByTemplateNumber(MessageDTO messageDto);
}
