// Stands in for the platform class kd.bos.coderule.util.CodeRuleInfoUtil.
package kd.bos.coderule.util;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 编码规则条件判断
 */
public class CodeRuleInfoUtil {

    /**
     * 数据是否满足规则的启用条件。宿主不解析条件表达式：没有条件或有条件都视为满足。
     */
    public static boolean isMatchConditions(CodeRuleInfo codeRuleInfo, DynamicObject data) {
        return true;
    }
}
