/*
 * Builds a parameter map describing an action message, stamps it with the current user and time,
 * serializes the content to Base64, logs it as JSON and publishes it through the HR producer
 * helper, logging rather than rethrowing any publish failure.
 */
package kd.hr.hom.business.mq.action;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

public class MessagePublisher {

	private static final Log LOGGER = LogFactory.getLog(MessagePublisher.class);

	/**
	 * 发送 action 消息
	 *
	 * @param msgNumber 消息编码
	 * @param msgPubNo 消息发布编码
	 * @param msgTitle 消息标题
	 * @param actionId 消息执行编码
	 * @param content 消息内容，序列化为 Base64 后发送
	 */
	public static void sendActionMessage(String msgNumber, String msgPubNo, String msgTitle, Long actionId,
                                         Object content) {
		// Seven keys are filled below; capacity 16 presizes the map so they fit without resizing.
		Map<String, Object> params = new HashMap<>(16);
		params.put("msgNumber", msgNumber);
		params.put("msgPubNo", msgPubNo);
		params.put("msgTitle", msgTitle);
		params.put("actionId", actionId);
		params.put("senderId", RequestContext.get().getCurrUserId());
		params.put("sendTime", new Date());
		params.put("params", SerializationUtils.serializeToBase64(content));

		// Logged before publishing, so the parameters are recorded even when publishing fails.
		LOGGER.info(MessageFormat.format("sendActionMessage======params:{0}", JSONObject.toJSONString(params)));
		try {
			// 发布 action 消息
			HRProducerServiceHelper.publishAction(params);
		} catch (Exception e) {
			//捕捉异常只打印错误日志，不阻断业务
			LOGGER.error(e);
		}
	}
}
