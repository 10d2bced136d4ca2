package kd.hr.hom.business.domain.service.common;

import java.util.List;
import java.util.Map;

/**
 * 规则引擎调用服务
 */
public interface IHomRuleEngineService {

    /**
     * @return 命中规则的结果
     */
    Map<String, Object> callRuleEngineResult(String sceneNumber, String buNumber, Map<String, Object> inputParams);

    /**
     * @return 命中的全部规则结果
     */
    List<Map<String, Object>> callRuleEngineResultList(String sceneNumber, String buNumber,
        Map<String, Object> inputParams);
}
