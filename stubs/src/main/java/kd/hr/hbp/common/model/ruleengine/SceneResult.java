// Stands in for the platform class kd.hr.hbp.common.model.ruleengine.SceneResult.
package kd.hr.hbp.common.model.ruleengine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 规则引擎一次场景调用的结果：响应码（"200" 成功）、错误信息与命中规则的输出（results）
 */
public class SceneResult {

    private String responseCode;

    private String errorMsg;

    private List<Map<String, Object>> results = new ArrayList<>();

    public SceneResult(String responseCode, String errorMsg, List<Map<String, Object>> results) {
        this.responseCode = responseCode;
        this.errorMsg = errorMsg;
        this.results = results == null ? new ArrayList<>() : results;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public List<Map<String, Object>> getResults() {
        return results;
    }
}
