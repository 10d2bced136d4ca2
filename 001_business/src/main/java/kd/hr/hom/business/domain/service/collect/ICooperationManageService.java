/*
 * Declares reads of cooperation tasks. One loads a single task by id with chosen fields. The other
 * returns, for a list of ids, the activity instances together with the handler ids in one Tuple.
 * The implementation comes from ServiceFactory.
 */
package kd.hr.hom.business.domain.service.collect;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hom.business.domain.service.ServiceFactory;

/**
 * 协作任务管理服务
 */
public interface ICooperationManageService {

    static ICooperationManageService getInstance() {
        return ServiceFactory.getService(ICooperationManageService.class);
    }

    /**
     * @return 活动实例和对应的处理人
     */
    Tuple<DynamicObject[], List<Long>> getActivityIns(String selectFields, List<Long> ids);

    DynamicObject queryCooperationById(String selectFields, Long id);
}
