// Stands in for the platform class kd.hr.hbp.common.util.HRMapUtils.
package kd.hr.hbp.common.util;

import java.util.Map;

/**
 * Map 判空工具
 */
public class HRMapUtils {

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
