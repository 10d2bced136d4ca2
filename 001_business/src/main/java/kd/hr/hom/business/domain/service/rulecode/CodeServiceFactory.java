/*
 * Maps a code-rule entity number to its number-check service through a lookup filled once at class
 * load; only the two entity numbers registered in the static block resolve to a service.
 */
package kd.hr.hom.business.domain.service.rulecode;

import java.util.HashMap;
import java.util.Map;

import kd.hr.hom.business.domain.service.impl.ruleCode.CandidateNoCodeServiceImpl;
import kd.hr.hom.business.domain.service.impl.ruleCode.EmpNoCodeServiceImpl;

/**
 * 按编码规则所属实体取编号校验服务
 */
public class CodeServiceFactory {

    /**
     * Only read after the static block fills it, and each registered service is one instance
     * shared by all callers.
     */
    private static final Map<String, IRuleCodeBusinessCheckService> SERVICE_MAP = new HashMap<>(4);

    static {
        SERVICE_MAP.put("hom_candidatenumber", new CandidateNoCodeServiceImpl());
        SERVICE_MAP.put("hom_employeeno", new EmpNoCodeServiceImpl());
    }

    private CodeServiceFactory() {
    }

    /**
     * @param entityId 编码规则所属实体
     * @return 编号校验服务，无对应服务时为 null
     */
    public static IRuleCodeBusinessCheckService getService(String entityId) {
        return SERVICE_MAP.get(entityId);
    }
}
