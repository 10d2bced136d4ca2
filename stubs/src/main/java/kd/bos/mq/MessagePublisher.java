// Stands in for the platform class kd.bos.mq.MessagePublisher.
package kd.bos.mq;

/**
 * 向一个队列发布消息
 */
public interface MessagePublisher {

    void publish(Object message);

    void close();
}
