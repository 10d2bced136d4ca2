/*
 * Loads collaboration tasks from hom_activeinfobody by id and collects the activity instance id
 * that each task points to, or fetches one task by primary key.
 */
package kd.hr.hom.business.domain.service.impl.collect;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.collect.ICooperationManageService;

/**
 * 协作任务管理服务：协作任务为入职活动明细（hom_activeinfobody），每条绑定一个活动实例（activityins）
 */
public class CooperatonManageServiceImpl implements ICooperationManageService {

    private static final String ENTITY_ACTIVITY_INFO = "hom_activeinfobody";

    /**
     * @return 协作任务及其绑定的活动实例id；没有协作任务时为 null
     */
    @Override
    public Tuple<DynamicObject[], List<Long>> getActivityIns(String selectFields, List<Long> ids) {
        // Null ids, empty ids and no matching rows all give null rather than an empty tuple, so
        // callers must check for null.
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        DynamicObject[] cooperations = HomCommonRepository.queryDynamicObjects(ENTITY_ACTIVITY_INFO, selectFields,
            new QFilter("id", "in", ids));
        if (HRArrayUtils.isEmpty(cooperations)) {
            return null;
        }
        List<Long> activityInsIds = new ArrayList<>(cooperations.length);
        for (DynamicObject cooperation : cooperations) {
            // A task with no bound activity instance reads as 0 and is skipped, so the id list can
            // be shorter than the task array. For example, three tasks where one has no instance
            // give three objects and two ids.
            long activityInsId = cooperation.getLong("activityins.id");
            if (activityInsId != 0L) {
                activityInsIds.add(activityInsId);
            }
        }
        return Tuple.create(cooperations, activityInsIds);
    }

    @Override
    public DynamicObject queryCooperationById(String selectFields, Long id) {
        return HomCommonRepository.queryDynamicObjectByPk(ENTITY_ACTIVITY_INFO, selectFields, id);
    }
}
