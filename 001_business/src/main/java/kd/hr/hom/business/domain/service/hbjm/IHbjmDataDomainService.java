/*
 * Declares permission filtering of job grade and job level schemes. Each method takes candidate
 * scheme ids, a filter, an app id, an entity number and a property key, and answers in a map whose
 * "flag" entry says whether filtering applies. The implementation comes from ServiceFactory.
 */
package kd.hr.hom.business.domain.service.hbjm;

import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.hr.hom.business.domain.service.ServiceFactory;

/**
 * 职位管理（hbjm）数据服务
 */
public interface IHbjmDataDomainService {

    static IHbjmDataDomainService getInstance() {
        return ServiceFactory.getService(IHbjmDataDomainService.class);
    }

    /**
     * @return "flag"：是否有权限过滤，及有权限的职等体系
     */
    Map<String, Object> hasPermJobGradeScmIds(Set<Long> jobGradeScmIds, QFilter filter, String appId,
        String entityNumber, String propKey);

    /**
     * @return "flag"：是否有权限过滤，及有权限的职级体系
     */
    Map<String, Object> hasPermJobLevelScmIds(Set<Long> jobLevelScmIds, QFilter filter, String appId,
        String entityNumber, String propKey);
}
