package kd.sdk.hr.hom.business.onbrd;

import java.util.List;

/**
 * 入职邀约邮件附件扩展
 */
public interface IOnbrdInviteSupportAttachmentService {

    /**
     * 发送邀约邮件前追加附件
     *
     * @param onbrdId 入职单id
     * @param attachments 附件内容，可追加
     * @param attachmentNames 附件名称，与内容一一对应
     */
    default void addAttachment(String onbrdId, List<byte[]> attachments, List<String> attachmentNames) {
    }
}
