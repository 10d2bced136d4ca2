/*
 * Calls the rule engine's batchCallRuleEngine through the HR microservice helper, sending a single
 * request for one scene and business unit, then turns the first scene result into a list of rule
 * outputs. callRuleEngineResult just takes the first element of that list.
 */
package kd.hr.hom.business.domain.service.impl.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.ruleengine.RuleEngineResponseUtils;
import kd.hr.hbp.common.model.ruleengine.SceneResult;
import kd.hr.hom.business.domain.service.common.IHomRuleEngineService;
import kd.hr.hom.common.util.SceneResultUtil;

/**
 * 规则引擎调用服务：按场景编码和业务单元调用规则引擎（brm），取命中规则的输出
 */
public class HomRuleEngineServiceImpl implements IHomRuleEngineService {

    private static final Log LOGGER = LogFactory.getLog(HomRuleEngineServiceImpl.class);

    /**
     * @return 第一条命中规则的输出，没有命中时为空 Map
     */
    @Override
    public Map<String, Object> callRuleEngineResult(String sceneNumber, String buNumber,
        Map<String, Object> inputParams) {
        List<Map<String, Object>> results = callRuleEngineResultList(sceneNumber, buNumber, inputParams);
        // Empty when no rule matched or the call failed; it is a fresh map, never null.
        return results.isEmpty() ? new HashMap<>(0) : results.get(0);
    }

    @Override
    public List<Map<String, Object>> callRuleEngineResultList(String sceneNumber, String buNumber,
        Map<String, Object> inputParams) {
        Map<String, Object> requestMap = new HashMap<>(8);
        requestMap.put("bizApp", "hom");
        requestMap.put("sceneNumber", sceneNumber);
        requestMap.put("buNumber", buNumber);
        // Each call gets a newly generated id as its serial number.
        requestMap.put("serialNumber", String.valueOf(ID.genLongId()));
        requestMap.put("inputParams", inputParams);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> sceneResults = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("brm",
            "IBRMRuleService", "batchCallRuleEngine", new Object[] {Collections.singletonList(requestMap)});
        // No response gives an empty list rather than null, after a warning is logged.
        if (sceneResults == null || sceneResults.isEmpty()) {
            LOGGER.warn("callRuleEngine no response, scene:" + sceneNumber + ", bu:" + buNumber);
            return new ArrayList<>(0);
        }
        SceneResult sceneResult = RuleEngineResponseUtils.transferToSceneResult(sceneResults.get(0));
        // A non-200 response code is only logged. The result still goes to SceneResultUtil, so
        // failures are not thrown to callers.
        if (!"200".equals(sceneResult.getResponseCode())) {
            LOGGER.warn("callRuleEngine fail, scene:" + sceneNumber + ", bu:" + buNumber + ", error:"
                + sceneResult.getErrorMsg());
        }
        return SceneResultUtil.getRespResultList(sceneResult);
    }
}
