/*
 * Consumes activity workflow messages. A message that is not a Map, or that has a non-blank
 * eventType, is acknowledged and dropped. Otherwise its bizBillId becomes an onbrd filter, and the
 * activity domain service processes the message inside a required transaction.
 */
package kd.hr.hom.business.application.impl.mq;

import java.text.MessageFormat;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hom.business.domain.service.activity.IActivityDomainService;

public class ActivityConsumer implements MessageConsumer {
    private static final Log LOGGER = LogFactory.getLog(ActivityConsumer.class);

    @Override
    public void onMessage(Object obj, String messageId, boolean flag, MessageAcker messageAcker){
        LOGGER.info(MessageFormat.format("ActivityConsumer.onMessage-start-obj is {0}",obj));
        if (!(obj instanceof Map)) {
            messageAcker.ack(messageId);
            return;
        }
        Map<String, String> map = (Map) obj;
        String eventType = map.getOrDefault("eventType","");
        LOGGER.info(MessageFormat.format("ActivityConsumer.onMessage-eventType is {0}", eventType));
        // Only messages whose eventType is blank or absent reach the processing below.
        if(StringUtils.isNotBlank(eventType)){
            messageAcker.ack(messageId);
            return;
        }
        // The bizBillId string is converted to a Long through HRJSONUtils and used as the onbrd id
        // in the filter.
        Long bizBillId = HRJSONUtils.getLongValOfCustomParam(map.get("bizBillId"));
        QFilter onbrdFilter = new QFilter("onbrd", "=", bizBillId);
        // A failure marks the transaction for rollback and denies the message; the ack only runs
        // after the transaction block has closed without an exception.
        try(TXHandle h = TX.required()){
            try {
                IActivityDomainService.getInstance().workflowToDealActivityData(map,onbrdFilter);
            }catch (Exception exception){
                LOGGER.error("ActivityConsumer.onMessage-end-bizBillId {0},exception_is {1}:",bizBillId,exception);
                h.markRollback();
                messageAcker.deny(messageId);
                return;
            }
        }
        messageAcker.ack(messageId);
        LOGGER.info(MessageFormat.format("ActivityConsumer.onMessage-end-bizBillId is {0}",bizBillId));
    }
}
