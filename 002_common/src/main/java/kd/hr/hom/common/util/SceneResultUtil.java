/*
 * Unwraps the hit outputs of a rule-engine scene call, treating any response code other than "200"
 * as a failure.
 */
package kd.hr.hom.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.ruleengine.SceneResult;

/**
 * 规则引擎场景调用结果的读取
 */
public class SceneResultUtil {

    /** 调用成功的响应码 */
    private static final String SUCCESS_CODE = "200";

    private SceneResultUtil() {
    }

    /**
     * @return 命中规则的输出；调用失败或没有命中时为空列表
     */
    public static List<Map<String, Object>> getRespResultList(SceneResult sceneResult) {
        // A null result, a non-200 code or a null list all yield a new empty list, so callers can
        // iterate without a null check.
        if (sceneResult == null || !SUCCESS_CODE.equals(sceneResult.getResponseCode())
            || sceneResult.getResults() == null) {
            return new ArrayList<>(0);
        }
        return sceneResult.getResults();
    }
}
