// Stands in for the platform class kd.hr.hbp.common.util.HRArrayUtils.
package kd.hr.hbp.common.util;

/**
 * 数组判空工具
 */
public class HRArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}
