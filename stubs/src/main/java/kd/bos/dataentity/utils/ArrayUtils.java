// Stands in for the platform class kd.bos.dataentity.utils.ArrayUtils.
package kd.bos.dataentity.utils;

/**
 * Array checks.
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
