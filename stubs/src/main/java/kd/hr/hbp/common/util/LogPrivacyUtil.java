// Stands in for the platform class kd.hr.hbp.common.util.LogPrivacyUtil.
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 日志脱敏：输出数据时隐去隐私字段的值
 */
public class LogPrivacyUtil {

    private static final String MASK = "***";

    /**
     * 按实体输出行数，不输出行内容
     */
    public static String filterPrivacyProp(Map<String, ? extends Collection<?>> dataMap) {
        if (dataMap == null) {
            return "null";
        }
        Map<String, Object> result = new LinkedHashMap<>(dataMap.size());
        for (Map.Entry<String, ? extends Collection<?>> entry : dataMap.entrySet()) {
            result.put(entry.getKey(), (entry.getValue() == null ? 0 : entry.getValue().size()) + " rows");
        }
        return result.toString();
    }

    /**
     * 隐去指定字段的值
     */
    public static String filterPrivacyProp(Map<String, Object> dataMap, ArrayList<String> privacyProps) {
        if (dataMap == null) {
            return "null";
        }
        Map<String, Object> result = new LinkedHashMap<>(dataMap);
        List<String> props = privacyProps == null ? new ArrayList<>() : privacyProps;
        for (String prop : props) {
            if (result.containsKey(prop)) {
                result.put(prop, MASK);
            }
        }
        return result.toString();
    }
}
