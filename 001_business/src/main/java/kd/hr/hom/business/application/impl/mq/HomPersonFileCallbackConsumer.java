/*
 * Receives person-file change results as a JSON list of PerChgBizResult and passes them to the
 * person file integration service for recording. If the JSON cannot be parsed, the error is logged
 * and the empty list is passed on instead, so the message is still acknowledged when the update
 * succeeds. Any exception from the update denies the message.
 */
package kd.hr.hom.business.application.impl.mq;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hom.business.application.hpfs.IPersonFileIntegrateService;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizResult;

/**
 * 人员档案变动结果回调消费者
 */
public class HomPersonFileCallbackConsumer implements MessageConsumer {
	private static final Log logger = LogFactory.getLog(HomPersonFileCallbackConsumer.class);

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		logger.info(new StringBuilder("HomPersonFileCallbackConsumer message:").append(message).toString());
		List<PerChgBizResult> resultList = new ArrayList<>();
		try {
			// message.toString() must be a JSON array of PerChgBizResult objects.
			resultList = (List) HRJSONUtils.cast(message.toString(), List.class, new Class[]{PerChgBizResult.class});
		} catch (IOException iOException) {
			logger.error("HomPersonFileCallbackConsumer cast messageContent to list fail");
			logger.error(iOException);
		}
		try {
			IPersonFileIntegrateService.getInstance().updateMessageRecordToDB(resultList);
			acker.ack(messageId);
		} catch (Exception throwable) {
			acker.deny(messageId);
			logger.error("HomPersonFileCallbackConsumer.onMessage error:", throwable);
		}

	}

}
