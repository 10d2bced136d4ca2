// Stands in for the platform class kd.hr.hbp.common.util.HRListUtils.
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 列表工具
 */
public class HRListUtils {

    public static <T> List<T> toList(T[] array) {
        return array == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(array));
    }
}
