/*
 * Declares lookups in position management. For positions and for standard positions it resolves
 * the business unit, job scheme and job, and the job level and grade information. The business
 * unit lookups have a combined form over a list and a batch form keyed by id. The
 * standard-position methods mirror the position methods one for one. The implementation is reached
 * through ServiceFactory.
 */
package kd.hr.hom.business.domain.service.hbpm;

import java.util.List;
import java.util.Map;

import kd.hr.hom.business.domain.service.ServiceFactory;

/**
 * 岗位管理（hbpm）数据服务
 */
public interface IHbpmDataDomainService {

    static IHbpmDataDomainService getInstance() {
        return ServiceFactory.getService(IHbpmDataDomainService.class);
    }

    /**
     * @return 岗位的经营单元、职务体系、职务
     */
    Map<String, Object> getHrBuScmJob(List<Long> positionIds);

    /**
     * @return 标准岗位的经营单元、职务体系、职务
     */
    Map<String, Object> getStandardBuScmJob(List<Long> stdPositionIds);

    /**
     * @return 岗位id -> 经营单元、职务体系、职务
     */
    Map<Long, Map<String, Object>> getBatchHrBuScmJob(List<Long> positionIds);

    /**
     * @return 标准岗位id -> 经营单元、职务体系、职务
     */
    Map<Long, Map<String, Object>> getBatchStandardBuScmJob(List<Long> stdPositionIds);

    /**
     * @return 岗位id -> 职级职等信息
     */
    Map<Long, Object> queryJobLevelAndJobGradeByPositionIds(List<Long> positionIds);

    /**
     * @return 标准岗位id -> 职级职等信息
     */
    Map<Long, Object> queryJobLevelAndJobGradeByStdPositionIds(List<Long> stdPositionIds);
}
