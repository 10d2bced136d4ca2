// Stands in for the platform class kd.bos.orm.util.StringUtils.
package kd.bos.orm.util;

/**
 * String checks.
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
