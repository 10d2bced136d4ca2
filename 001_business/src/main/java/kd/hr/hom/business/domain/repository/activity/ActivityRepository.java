/*
 * Reads and writes onboarding activity overview records (hom_activityoverview). Queries take a
 * single filter and go through HomCommonRepository. Writes use a shared helper: updateDataOne for
 * one record, or save for a batch.
 */
package kd.hr.hom.business.domain.repository.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;

/**
 * 入职活动总览仓储
 */
public class ActivityRepository {

    private static final String ENTITY_ACTIVITY_OVERVIEW = "hom_activityoverview";

    private static final HRBaseServiceHelper ACTIVITY_OVERVIEW_HELPER =
        new HRBaseServiceHelper(ENTITY_ACTIVITY_OVERVIEW);

    /**
     * @return 第一条满足条件的活动总览，无数据时为 null
     */
    public static DynamicObject findActivityInfo(String selectProperties, QFilter filter) {
        // With a non-empty field list, the first matching row is returned, or null when there is
        // none.
        return HomCommonRepository.queryDynamicObject(ENTITY_ACTIVITY_OVERVIEW, selectProperties, filter);
    }

    public static DynamicObject[] findActivityInfos(String selectProperties, QFilter filter) {
        return HomCommonRepository.queryDynamicObjects(ENTITY_ACTIVITY_OVERVIEW, selectProperties, filter);
    }

    public static void updateOne(DynamicObject activityOverview) {
        ACTIVITY_OVERVIEW_HELPER.updateDataOne(activityOverview);
    }

    /**
     * 保存活动总览（新建或修改）
     */
    public static void update(DynamicObject[] activityOverviews) {
        // A null or empty array is ignored.
        if (HRArrayUtils.isEmpty(activityOverviews)) {
            return;
        }
        // The batch is written with save, not with the updateDataOne call that updateOne uses.
        ACTIVITY_OVERVIEW_HELPER.save(activityOverviews);
    }
}
