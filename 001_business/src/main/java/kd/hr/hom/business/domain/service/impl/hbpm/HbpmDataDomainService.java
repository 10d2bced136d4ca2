/*
 * Queries position and standard position data from the hbpm services in batches and reshapes each
 * response into a map from position id to that position's result map. The single-id methods call
 * the batch query and pick the entry for the first id. The job level and grade methods return the
 * same reshaped map, copied into a new HashMap with Object values. query is the only place that
 * calls the remote service and checks the response.
 */
package kd.hr.hom.business.domain.service.impl.hbpm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hom.business.domain.service.hbpm.IHbpmDataDomainService;
import kd.hr.hom.common.util.HOMObjectUtils;

/**
 * 岗位管理（hbpm）数据服务
 * <p>
 * 岗位（IPositionQueryService）和标准岗位（IStandardPositionQueryService）的查询结果为 Map：code 为 "200" 时
 * data 是以岗位id为键的 Map（键可为数字或文本）。
 * 岗位的经营单元、职务体系、职务为 orgdesignbu、jobscm、job、highjoblevel.joblevelscm、highjobgrade.jobgradescm；
 * 标准岗位的为 orgdesignbu.id、jobscm.id、job.id、joblevelscm.id、jobgradescm.id；
 * 职级职等信息中 joblevel 为可选职级，jobgrade 为可选职等。
 */
public class HbpmDataDomainService implements IHbpmDataDomainService {

    private static final Log LOGGER = LogFactory.getLog(HbpmDataDomainService.class);

    private static final String APP_HBPM = "hbpm";

    private static final String POSITION_SERVICE = "IPositionQueryService";

    private static final String STD_POSITION_SERVICE = "IStandardPositionQueryService";

    @Override
    public Map<String, Object> getHrBuScmJob(List<Long> positionIds) {
        return first(positionIds, getBatchHrBuScmJob(positionIds));
    }

    @Override
    public Map<String, Object> getStandardBuScmJob(List<Long> stdPositionIds) {
        return first(stdPositionIds, getBatchStandardBuScmJob(stdPositionIds));
    }

    @Override
    public Map<Long, Map<String, Object>> getBatchHrBuScmJob(List<Long> positionIds) {
        return query(POSITION_SERVICE, "queryPositionBuScmJob", positionIds);
    }

    @Override
    public Map<Long, Map<String, Object>> getBatchStandardBuScmJob(List<Long> stdPositionIds) {
        return query(STD_POSITION_SERVICE, "queryStandardPositionBuScmJob", stdPositionIds);
    }

    @Override
    public Map<Long, Object> queryJobLevelAndJobGradeByPositionIds(List<Long> positionIds) {
        return new HashMap<>(query(POSITION_SERVICE, "queryJobLevelAndJobGrade", positionIds));
    }

    @Override
    public Map<Long, Object> queryJobLevelAndJobGradeByStdPositionIds(List<Long> stdPositionIds) {
        return new HashMap<>(query(STD_POSITION_SERVICE, "queryJobLevelAndJobGrade", stdPositionIds));
    }

    /**
     * @return 第一个岗位的结果，没有时为 null
     */
    private static Map<String, Object> first(List<Long> ids, Map<Long, Map<String, Object>> result) {
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        // Only the first id counts. For example, ids [5, 9] query both positions but return the
        // entry for 5, or null when 5 is missing from the response.
        return result.get(ids.get(0));
    }

    /**
     * @return 岗位id -> 该岗位的结果；查询失败或没有应答时为空
     */
    @SuppressWarnings("unchecked")
    private static Map<Long, Map<String, Object>> query(String serviceName, String methodName, List<Long> ids) {
        // Null or empty ids return an empty map without calling the service.
        Map<Long, Map<String, Object>> result = new HashMap<>(ids == null ? 0 : ids.size());
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        Map<String, Object> response = (Map<String, Object>) HRMServiceHelper.invokeHRMPService(APP_HBPM, serviceName,
            methodName, new Object[] {ids});
        // The code is compared as text, so both the number 200 and the string "200" pass. A
        // missing data value, or one that is not a map, is treated as no result.
        if (response == null || !"200".equals(String.valueOf(response.get("code")))
            || !(response.get("data") instanceof Map)) {
            LOGGER.warn(serviceName + "." + methodName + " no result for " + ids + ": " + response);
            return result;
        }
        ((Map<Object, Object>) response.get("data")).forEach((id, value) -> {
            if (value instanceof Map) {
                result.put(HOMObjectUtils.getLongValOfCustomParam(id), (Map<String, Object>) value);
            }
        });
        return result;
    }
}
