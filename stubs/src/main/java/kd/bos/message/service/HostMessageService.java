// Host stand-in: the SMS and e-mail service; keeps every message sent in the data store instead of sending it.
package kd.bos.message.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.api.IMessageService;
import kd.bos.message.api.ShortMessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 短信记入实体 bos_sms_record（phone：以逗号连接的手机号，message，sendtime）；
 * 邮件记入实体 bos_email_record（receiver：以逗号连接的收件人，title，content，contentmimetype，
 * attachmentnames：以逗号连接，attachmentcount，sendtime）
 */
public class HostMessageService implements IMessageService {

    public static final String SMS_ENTITY = "bos_sms_record";

    public static final String EMAIL_ENTITY = "bos_email_record";

    @Override
    public void sendShortMessage(ShortMessageInfo shortMessageInfo) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(SMS_ENTITY);
        DynamicObject record = helper.generateEmptyDynamicObject();
        record.set("phone", shortMessageInfo.getPhone() == null ? "" : String.join(",", shortMessageInfo.getPhone()));
        record.set("message", shortMessageInfo.getMessage());
        record.set("sendtime", new Date());
        helper.saveOne(record);
    }

    @Override
    public void sendEmail(EmailInfo emailInfo) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(EMAIL_ENTITY);
        DynamicObject record = helper.generateEmptyDynamicObject();
        record.set("receiver", emailInfo.getReceiver() == null ? "" : String.join(",", emailInfo.getReceiver()));
        record.set("title", emailInfo.getTitle());
        record.set("content", emailInfo.getContent());
        record.set("contentmimetype", emailInfo.getContentMimeType());
        record.set("attachmentnames",
            emailInfo.getAttachmentNames() == null ? "" : String.join(",", emailInfo.getAttachmentNames()));
        record.set("attachmentcount", emailInfo.getAttachments() == null ? 0 : emailInfo.getAttachments().size());
        record.set("sendtime", new Date());
        helper.saveOne(record);
    }
}
