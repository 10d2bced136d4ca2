// Stands in for the platform class kd.bos.message.api.IMessageService.
package kd.bos.message.api;

/**
 * 短信与邮件发送服务
 */
public interface IMessageService {

    void sendShortMessage(ShortMessageInfo shortMessageInfo);

    void sendEmail(EmailInfo emailInfo);
}
