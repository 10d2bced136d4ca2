/*
 * Forwards job grade and job level scheme permission checks to the hbjm IHBJMService, passing the
 * scheme ids, filter, app id, entity number and property key in that order. Both public methods
 * share invoke and differ only in the remote method name.
 */
package kd.hr.hom.business.domain.service.impl.hbjm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hom.business.domain.service.hbjm.IHbjmDataDomainService;

/**
 * 职位管理（hbjm）数据服务：由职位管理判断当前用户在业务对象字段上可用的职级、职等体系
 * <p>
 * 结果为 Map：flag 为是否取到有权限的体系，list 为有权限的体系id。没有应答时 flag 为 false。
 */
public class HbjmDataDomainService implements IHbjmDataDomainService {

    private static final Log LOGGER = LogFactory.getLog(HbjmDataDomainService.class);

    private static final String FLAG = "flag";

    private static final String LIST = "list";

    @Override
    public Map<String, Object> hasPermJobGradeScmIds(Set<Long> jobGradeScmIds, QFilter filter, String appId,
        String entityNumber, String propKey) {
        return invoke("hasPermJobGradeScmIds", jobGradeScmIds, filter, appId, entityNumber, propKey);
    }

    @Override
    public Map<String, Object> hasPermJobLevelScmIds(Set<Long> jobLevelScmIds, QFilter filter, String appId,
        String entityNumber, String propKey) {
        return invoke("hasPermJobLevelScmIds", jobLevelScmIds, filter, appId, entityNumber, propKey);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> invoke(String methodName, Set<Long> scmIds, QFilter filter, String appId,
        String entityNumber, String propKey) {
        // Any non-null response is returned as received; only a null response is replaced by a
        // default map.
        Map<String, Object> response = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMService",
            methodName, new Object[] {scmIds, filter, appId, entityNumber, propKey});
        if (response == null) {
            LOGGER.warn("IHBJMService." + methodName + " no response, entity:" + entityNumber + ", prop:" + propKey);
            // The fallback holds flag false and an empty list, so callers can read both keys
            // without checking for null.
            Map<String, Object> result = new HashMap<>(2);
            result.put(FLAG, Boolean.FALSE);
            result.put(LIST, new ArrayList<Long>(0));
            return result;
        }
        return response;
    }
}
