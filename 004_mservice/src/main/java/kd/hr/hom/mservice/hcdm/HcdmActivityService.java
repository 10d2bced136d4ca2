/*
 * Handles one consumed activity message: the msgcontent field of the message object is
 * deserialized from Base64 into a map, and four values are read from it. Those values go to the
 * activity domain service's dealHcdmActivity, and the outcome becomes either a success result or a
 * fail result that carries the exception message.
 */
package kd.hr.hom.mservice.hcdm;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hom.api.hcdm.IHcdmActivityService;
import kd.hr.hom.business.domain.service.activity.IActivityDomainService;

// Decodes the Base64 message content and hands the activity data to the activity domain service
public class HcdmActivityService implements IHcdmActivityService {
    private static final Log LOGGER = LogFactory.getLog(HcdmActivityService.class);

    @Override
    public HRMServiceResult consumerSaveMsg(DynamicObject consumeObj) {
        LOGGER.info("HcdmActivityService.consumerSaveMsg.start");
        String content = consumeObj.getString("msgcontent");
        // The cast is unchecked, so a payload that is not a map throws ClassCastException here,
        // outside the try block.
        Map<String, Object> contentMap = (Map<String, Object>)SerializationUtils.deSerializeFromBase64(content);
        LOGGER.info("HcdmActivityService.consumerSaveMsg.contentMap:[{}]", contentMap);
        Long activityId = HRJSONUtils.getLongValOfCustomParam(contentMap.get("activityId"));
        Long activityInsId = HRJSONUtils.getLongValOfCustomParam(contentMap.get("instanceId"));
        Long onBrdId = HRJSONUtils.getLongValOfCustomParam(contentMap.get("bizBillId"));
        // String.valueOf turns a missing sla into the text null, so parseInt throws
        // NumberFormatException before the try block is reached, and the caller gets an exception
        // instead of a fail result.
        int sla = Integer.parseInt(String.valueOf(contentMap.get("sla")));
        try {
            IActivityDomainService.getInstance().dealHcdmActivity(onBrdId, activityId, activityInsId, sla);
            return HRMServiceResult.success();
        } catch (Exception e) {
            LOGGER.error("HcdmActivityService.consumerSaveMsg error", e);
            return HRMServiceResult.fail(e.getMessage());
        }
    }
}
