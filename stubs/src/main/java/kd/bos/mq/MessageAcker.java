// Stands in for the platform class kd.bos.mq.MessageAcker.
package kd.bos.mq;

/**
 * 消费者确认（ack）或拒绝（deny）一条消息
 */
public interface MessageAcker {

    void ack(String messageId);

    void deny(String messageId);
}
