// Stands in for the platform class kd.bos.util.StringUtils.
package kd.bos.util;

/**
 * 字符串判空工具
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
