package kd.hr.hom.business.application.utils;

import java.util.Map;

import kd.hr.hom.business.mq.action.MessagePublisher;

/**
 * 消息中心发布工具
 */
public class MsgPublisherUtils {

    /**
     * 消息标题的最大长度
     */
    private static final int MAX_TITLE_LENGTH = 50;

    private MsgPublisherUtils() {
    }

    /**
     * 按消息发布编码发布action消息
     *
     * @param msgPubNo 消息发布编码
     * @param msgId 消息编码
     * @param msgTitle 消息标题，超过50个字时截断
     * @param actionId 消息执行编码
     * @param content 消息内容
     */
    public static void dispPublishAction(String msgPubNo, long msgId, String msgTitle, Long actionId,
        Map<String, Object> content) {
        // Titles longer than 50 characters keep only the first 50, so a 60-character title loses
        // its last 10; null passes through unchanged.
        String title = msgTitle != null && msgTitle.length() > MAX_TITLE_LENGTH
            ? msgTitle.substring(0, MAX_TITLE_LENGTH) : msgTitle;
        // The message id is passed on as its decimal string.
        MessagePublisher.sendActionMessage(String.valueOf(msgId), msgPubNo, title, actionId, content);
    }
}
