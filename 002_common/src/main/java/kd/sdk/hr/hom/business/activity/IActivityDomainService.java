package kd.sdk.hr.hom.business.activity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 入职协作活动扩展：第三方（非入职预置）活动的触发与处理
 */
public interface IActivityDomainService {

    /**
     * 工作流触发到第三方活动时调用
     *
     * @param activityDy 活动明细
     * @param onbrdBill 入职单
     * @param instanceId 活动实例id
     */
    default void triggerTrdActivity(DynamicObject activityDy, DynamicObject onbrdBill, Long instanceId) {
    }

    /**
     * 工作流触发到第三方活动时调用
     *
     * @return 第三方活动绑定的业务单据id，没有时为空
     */
    default Long triggerTrdActivityNew(DynamicObject activityDy, DynamicObject onbrdBill, Long instanceId) {
        // The default binds no business bill. Null means the activity has no bill.
        return null;
    }

    /**
     * 提交活动后，处理其中的第三方活动
     *
     * @param activityIds 活动明细id
     */
    default void handleTrdActivity(List<Long> activityIds) {
    }
}
