// Stands in for the platform class kd.hr.hbp.common.model.ruleengine.RuleEngineResponseUtils.
package kd.hr.hbp.common.model.ruleengine;

import java.util.List;
import java.util.Map;

/**
 * 规则引擎响应转换
 */
public class RuleEngineResponseUtils {

    /**
     * 响应 Map（responseCode、errorMsg、results）转为场景结果
     */
    @SuppressWarnings("unchecked")
    public static SceneResult transferToSceneResult(Map<String, Object> response) {
        if (response == null) {
            return new SceneResult("500", "empty response", null);
        }
        Object code = response.get("responseCode");
        Object errorMsg = response.get("errorMsg");
        return new SceneResult(code == null ? null : code.toString(), errorMsg == null ? null : errorMsg.toString(),
            (List<Map<String, Object>>) response.get("results"));
    }
}
