// Stands in for the platform class kd.bos.mq.MessageConsumer.
package kd.bos.mq;

/**
 * 消息队列消费者，在 mq-consumers.properties 中按队列登记
 */
public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
