// Stands in for the platform class kd.bos.mq.MQFactory.
package kd.bos.mq;

/**
 * 消息队列工厂：发布者把消息同步投递给该队列登记的消费者
 */
public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                // This returns only after the registered consumers have run, unlike the platform's
                // publisher, which hands the message to the queue service and returns.
                HostMessageQueue.publish(region, queue, message);
            }

            @Override
            public void close() {
                // 进程内队列无需释放连接
            }
        };
    }
}
