// Stands in for the platform class kd.hr.hbp.business.service.message.HRMessageConsumer.
package kd.hr.hbp.business.service.message;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * HR 消息消费者基类：consumeMessage 正常结束时确认消息，抛出异常时拒绝消息
 */
public abstract class HRMessageConsumer implements MessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(HRMessageConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        try {
            consumeMessage(message, messageId, resend, acker);
            acker.ack(messageId);
        } catch (RuntimeException e) {
            LOGGER.error("consume message " + messageId + " failed", e);
            acker.deny(messageId);
        }
    }

    protected abstract void consumeMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
