package kd.hr.hom.api.hcdm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * 定调薪活动消息服务
 */
public interface IHcdmActivityService {

    /**
     * 消费定调薪活动消息
     *
     * @param consumeObj 消息记录，msgcontent为Base64序列化的活动数据
     * @return 处理结果
     */
    HRMServiceResult consumerSaveMsg(DynamicObject consumeObj);
}
