/*
 * Default behaviour for message parameter services built on the SDK interface: checking a
 * template's channel, sending by template number, and parsing a template's title and body. The
 * number-based sendMessage looks the template up in msg_template, then hands it to the overload
 * that takes the template object. getMessageText passes the template, its number, the data id and
 * the custom values to MessageTemplateParser.
 */
package kd.hr.hom.business.domain.service.msg;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.utils.SendMessageUtil;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.impl.common.MessageTemplateParser;
import kd.sdk.hr.hom.business.msg.IMsgParamService;

/**
 * 消息内容变量取值扩展服务
 *
 */
public interface MsgParamService extends IMsgParamService {
    /**
     * 发送前校验消息模板的消息渠道
     *
     * @param msgTemplate 消息模板
     * @param bizDataObj  业务单据数据包
     * @return 渠道不符合时返回true
     */
    default boolean beforeCheck(DynamicObject msgTemplate, DynamicObject bizDataObj) {
        // 取消息渠道，sms-短信，email-邮件
        String msgChannel = msgTemplate.getString("msgchannel");
        // Returns true, meaning the channel does not fit, whenever SendMessageUtil rejects the
        // template's msgchannel value. Otherwise it returns false.
        if (!SendMessageUtil.getMsgChannel(msgChannel)){
            // 当模板的通道属性不符合，直接返回true
            return true;
        }
        return false;
    };


    /**
     * 入职邮件发送消息
     *
     * @param targetInfoMap  目标人员的信息集合
     * @param templateNumber 模板编码
     * @param bizDataObj      数据包信息
     * @return 是否推送
     */
    default boolean sendMessage(Map<String, List<String>> targetInfoMap, String templateNumber, DynamicObject bizDataObj, Map<String,String> replaceMap) {
        // 查询模板信息
        DynamicObject msgTemplate = HomCommonRepository.queryDynamicObjectByNumber("msg_template","", templateNumber);
        // 发送消息
        if (Objects.isNull(bizDataObj) || HRStringUtils.isEmpty(templateNumber)) {
            // The template is queried before this guard, so a null data object or an empty number
            // still costs one lookup and then returns false without sending.
            return false;
        }
        return sendMessage(targetInfoMap, msgTemplate, bizDataObj,replaceMap);
    }


    /**
     * 解析消息模板的标题和内容
     */
    default Map<String,String> getMessageText(DynamicObject msgTemplate, Long dataObjId,Map<String,String> customMsgMap) {
        // Uses the number stored on the template record itself, not a number supplied by the
        // caller.
        return MessageTemplateParser.parserMessageTplNew(msgTemplate.getString("number"),dataObjId,customMsgMap,msgTemplate);
    }
}
