/*
 * Sends a templated email about an onboarding bill through the platform message service. The
 * template and bill are checked first, then the title and content are built from the template, and
 * the receivers are taken from the "email" target list after filtering. The resulting map is
 * turned into an EmailInfo with HTML content and sent, and any failure comes back as false instead
 * of an exception.
 */
package kd.hr.hom.business.domain.service.impl.msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.api.IMessageService;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hom.business.application.utils.SendMessageUtil;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.msg.MsgParamService;

public class EmailMsgParamServiceImpl implements MsgParamService {

    private static final Log logger = LogFactory.getLog(EmailMsgParamServiceImpl.class);

    /**
     * A disabled channel, or an empty receiver list after filtering, counts as success and returns
     * true; a failure while building the message text returns false.
     */
    @Override
    public boolean sendMessage(Map<String, List<String>> targetMap, DynamicObject templateDyn,
                               DynamicObject onbrdBill, Map<String, String> paramMap) {

        boolean isSuccess = false;
        if (beforeCheck(templateDyn, onbrdBill)) {
            logger.info("消息渠道禁用{0}", templateDyn.getString("msgchannel"));
            return true;
        }
        Map<String, String> messageTextMap ;
        try {
            messageTextMap = getMessageText(templateDyn, onbrdBill.getLong("id"), paramMap);
        }catch (Exception	e){
            logger.error(e);
            return false;
        }

        // A missing "email" key gives an empty list, which leads to the early true return.
        List<String> receiverList = targetMap.getOrDefault("email",new ArrayList<>());
        receiverList= SendMessageUtil.getFilterStrList(receiverList);
        if (HRCollUtil.isEmpty(receiverList)){
            return true;
        }
        Map<String, Object> emailInfoMap = new HashMap<>(16);
        // A missing emailTitle or emailContent is sent as an empty string rather than null.
        emailInfoMap.put("title", messageTextMap.getOrDefault("emailTitle",""));
        emailInfoMap.put("receiver", receiverList);
        emailInfoMap.put("copyreceiver", receiverList);
        emailInfoMap.put("secretreceiver", receiverList);
        emailInfoMap.put("content", messageTextMap.getOrDefault("emailContent",""));

        isSuccess = this.sendMailInfo(emailInfoMap);

        return isSuccess;
    }

    /**
     * 发送邮件
     *
     * @param emailInfoMap 邮件链接参数
     * @return 方法执行状态
     */
    private boolean sendMailInfo(Map<String, Object> emailInfoMap) {
        // An empty map, or any exception raised while building or sending, returns false; only a
        // send that completes normally returns true.
        try {
            if (CollectionUtils.isEmpty(emailInfoMap)) {
                return false;
            }
            EmailInfo emailInfo = new EmailInfo();
            emailInfo.setTitle((String) emailInfoMap.get("title"));
            Object receiver = emailInfoMap.get("receiver");
            // The receiver list is set only when the map value is a List.
            if (receiver instanceof List) {
                List<String> receiverList = (List<String>) receiver;
                emailInfo.setReceiver(receiverList);
            }
            // The content is always marked as HTML, so template text is rendered as markup.
            emailInfo.setContentMimeType("HTML");
            emailInfo.setContent((String) emailInfoMap.get("content"));
            // Attachments and their names are optional map entries and are applied only when they
            // are Lists.
            Object attachments = emailInfoMap.get("attachments");
            if (attachments instanceof List) {
                List<byte[]> attachmentsList = (List<byte[]>) attachments;
                emailInfo.setAttachments(attachmentsList);
            }

            Object attachmentNames = emailInfoMap.get("attachmentnames");
            if (attachmentNames instanceof List) {
                emailInfo.setAttachmentNames((List<String>) attachmentNames);
            }
            ServiceFactory.getService(IMessageService.class).sendEmail(emailInfo);
            logger.info("sendmail-end-resultMap success");
            return true;
        } catch (Exception exception) {
            logger.error("sendMailInfo exception", exception);
            return false;
        }
    }

}
