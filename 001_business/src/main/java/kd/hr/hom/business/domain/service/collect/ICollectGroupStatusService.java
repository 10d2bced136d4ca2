/*
 * Declares how the collection status of info groups is kept per activity. Methods save a status
 * record, mark groups complete, undone or not-rejected complete, set any InfoGroupStatusEnum
 * value, read the completed groups as a Long, and mark an onboarding bill's activity completed.
 */
package kd.hr.hom.business.domain.service.collect;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hom.common.enums.InfoGroupStatusEnum;

/**
 * 信息组采集状态服务
 */
public interface ICollectGroupStatusService {

    void saveCollectGroupStatus(DynamicObject dynamicObject);

    void completeCollectGroup(List<Long> completeInfoGroupId, Long activityId);

    void setCollectGroupUndo(List<Long> unCompleteInfoGroupId, Long activityId);

    void completeUnRejectCollectGroup(List<Long> completeInfoGroupId, Long activityId);

    Long getCompleteCollectGroup(Long activityId);

    void setCollectGroupStatus(List<Long> unCompleteInfoGroupId, Long activityId, InfoGroupStatusEnum statusEnum);

    void setActiveStatusCompleted(String onbrdBillId, Long activityId);
}
