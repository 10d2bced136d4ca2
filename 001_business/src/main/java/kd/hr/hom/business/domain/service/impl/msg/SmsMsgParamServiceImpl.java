/*
 * Sends a templated SMS about an onboarding bill through the workflow message center. It uses the
 * same pre-check and text building as the email channel, then narrows the "phone" targets by the
 * system whitelist. Template parameters for the bill are merged with the caller's parameters and
 * attached to the MessageInfo before sending.
 */
package kd.hr.hom.business.domain.service.impl.msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.utils.SendMessageUtil;
import kd.hr.hom.business.domain.service.impl.common.MessageTemplateParser;
import kd.hr.hom.business.domain.service.impl.common.SendMessageServiceImpl;
import kd.hr.hom.business.domain.service.msg.MsgParamService;

public class SmsMsgParamServiceImpl implements MsgParamService {

    private static final Log logger = LogFactory.getLog(SendMessageServiceImpl.class);


    /**
     * A disabled channel or an empty phone list returns true; a text-building failure or any send
     * error returns false.
     */
    @Override
    public boolean sendMessage(Map<String, List<String>> targetMap, DynamicObject templateDyn,
                               DynamicObject onbrdBill, Map<String, String> paramMap) {

        boolean isSuccess = false;
        if (beforeCheck(templateDyn, onbrdBill)){
            logger.info("消息渠道禁用{0}",templateDyn.getString("msgchannel"));
            return true;
        }
        Map<String, String> messageTextMap ;
        try {
            messageTextMap = getMessageText(templateDyn, onbrdBill.getLong("id"), paramMap);
        }catch (Exception	e){
            logger.error(e);
            return false;
        }
        try {
            List<String> phoneList = targetMap.getOrDefault("phone",new ArrayList<>());
            //白名单
            Tuple<String,String> sysWhiteListConfig = SendMessageUtil.smsWhiteList();
            // When item1 is "1", a phone is kept only if item2 contains it as a substring; with
            // any other item1, every phone passes.
            phoneList= phoneList.stream()
                    .filter(phone-> !HRStringUtils.equals(sysWhiteListConfig.item1,"1")
                            || sysWhiteListConfig.item2.contains(phone)
                    ).collect(Collectors.toList());

            if (CollectionUtils.isEmpty(phoneList)){
                return true;
            }
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setContent(messageTextMap.getOrDefault("content",""));
            messageInfo.setNotifyType(templateDyn.getString("msgchannel"));
            // Template parameters are resolved from the template number and the bill id, starting
            // from an empty map.
            Map<String,Object> params = MessageTemplateParser.parserMessageTplParam(templateDyn.getString("number"),
                    onbrdBill.getLong("id"),new HashMap<>(),templateDyn);
            params.put("phone",phoneList);
            // paramMap is merged last, so a "phone" or any other key it supplies overrides the
            // filtered phone list and the parsed values.
            params.putAll(paramMap);
            if( params.containsKey("phone")){
                // model_phone is always set here because "phone" was just put; model_email appears
                // only if the parser or paramMap supplied "email".
                params.put("model_phone",params.get("phone"));
            }
            if( params.containsKey("email")){
                params.put("model_email",params.get("email"));
            }
            messageInfo.setParams(params);
            MessageCenterServiceHelper.sendMessage(messageInfo);
            isSuccess = true;
        }catch (Exception exception){
            logger.error("sendTextMessageService exception",exception);
        }
        return isSuccess;
    }
}
