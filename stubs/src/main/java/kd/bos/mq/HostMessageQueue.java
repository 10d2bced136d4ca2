// Host stand-in: the in-process message queue; delivers each published message to the consumers registered for its queue.
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 消费者登记：类路径上每个 mq-consumers.properties 的每行 “队列名 = 消费者类全名[,消费者类全名...]”；
 * HR 动作消息（HRProducerServiceHelper.publishAction）以其发布编号 msgPubNo 作队列名。
 * 每条消息记入实体 bos_mq_record（region、queue、message、messageid、publishtime、status），
 * status：published（已发布，未被确认）、ack、deny、error（消费者抛出异常）、unconsumed（无登记的消费者）。
 */
public class HostMessageQueue {

    public static final String RECORD_ENTITY = "bos_mq_record";

    private static final String REGISTRY = "mq-consumers.properties";

    private static final Log LOGGER = LogFactory.getLog(HostMessageQueue.class);

    private static final Map<String, MessageConsumer> CONSUMERS = new ConcurrentHashMap<>();

    private static volatile Map<String, List<String>> registry;

    /**
     * 记录并同步投递一条消息
     *
     * @return 消息 id
     */
    public static String publish(String region, String queue, Object message) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(RECORD_ENTITY);
        DynamicObject record = helper.generateEmptyDynamicObject();
        String messageId = String.valueOf(ORM.create().genLongId(RECORD_ENTITY));
        record.set("id", Long.valueOf(messageId));
        record.set("messageid", messageId);
        record.set("region", region);
        record.set("queue", queue);
        record.set("message", message);
        record.set("publishtime", new Date());
        record.set("status", "published");
        helper.saveOne(record);

        List<String> consumerClasses = getRegistry().getOrDefault(queue, Collections.<String>emptyList());
        if (consumerClasses.isEmpty()) {
            LOGGER.info("no consumer registered for queue " + queue + ", message " + messageId + " kept");
            setStatus(messageId, "unconsumed");
            return messageId;
        }
        // the answer is kept apart from the consumer's data: a rollback of its transaction does not undo it
        String[] answer = new String[1];
        MessageAcker acker = new MessageAcker() {
            @Override
            public void ack(String id) {
                answer[0] = "ack";
            }

            @Override
            public void deny(String id) {
                answer[0] = "deny";
            }
        };
        for (String consumerClass : consumerClasses) {
            answer[0] = null;
            try {
                // Each consumer runs here in the publisher's own thread, one after another, before
                // publish returns, and resend is always false; the platform's queue instead passes
                // the message through a broker, and the consumers get it later on their own
                // threads.
                getConsumer(consumerClass).onMessage(message, messageId, false, acker);
            } catch (RuntimeException e) {
                LOGGER.error("consumer " + consumerClass + " failed on message " + messageId, e);
                answer[0] = "error";
            }
            if (answer[0] != null) {
                setStatus(messageId, answer[0]);
            }
        }
        return messageId;
    }

    private static void setStatus(String messageId, String status) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(RECORD_ENTITY);
        DynamicObject record = helper.loadDynamicObject(new QFilter("messageid", "=", messageId));
        if (record != null) {
            record.set("status", status);
            helper.saveOne(record);
        }
    }

    private static MessageConsumer getConsumer(String className) {
        return CONSUMERS.computeIfAbsent(className, name -> {
            try {
                return (MessageConsumer) Class.forName(name).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create consumer " + name, e);
            }
        });
    }

    private static Map<String, List<String>> getRegistry() {
        if (registry == null) {
            synchronized (HostMessageQueue.class) {
                if (registry == null) {
                    registry = loadRegistry();
                }
            }
        }
        return registry;
    }

    private static Map<String, List<String>> loadRegistry() {
        Map<String, List<String>> result = new HashMap<>();
        try {
            Enumeration<URL> urls = HostMessageQueue.class.getClassLoader().getResources(REGISTRY);
            while (urls.hasMoreElements()) {
                Properties properties = new Properties();
                try (InputStream in = urls.nextElement().openStream()) {
                    properties.load(in);
                }
                for (String queue : properties.stringPropertyNames()) {
                    List<String> classes = result.computeIfAbsent(queue, key -> new ArrayList<>());
                    for (String className : properties.getProperty(queue).split(",")) {
                        if (!className.trim().isEmpty()) {
                            classes.add(className.trim());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + REGISTRY, e);
        }
        return result;
    }
}
