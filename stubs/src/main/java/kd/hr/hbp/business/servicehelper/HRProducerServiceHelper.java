// Stands in for the platform class kd.hr.hbp.business.servicehelper.HRProducerServiceHelper.
package kd.hr.hbp.business.servicehelper;

import java.util.Map;

import kd.bos.mq.HostMessageQueue;

/**
 * 发布 HR 动作消息：以消息的发布编号 msgPubNo 作队列名投递（见 mq-consumers.properties），并记入 bos_mq_record
 */
public class HRProducerServiceHelper {

    public static void publishAction(Map<String, Object> actionInfo) {
        Object msgPubNo = actionInfo.get("msgPubNo");
        HostMessageQueue.publish("hr", msgPubNo == null ? "" : msgPubNo.toString(), actionInfo);
    }
}
