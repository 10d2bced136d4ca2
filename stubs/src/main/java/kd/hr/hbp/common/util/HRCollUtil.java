// Stands in for the platform class kd.hr.hbp.common.util.HRCollUtil.
package kd.hr.hbp.common.util;

import java.util.Collection;

/**
 * 集合判空工具
 */
public class HRCollUtil {

    public static boolean isEmpty(Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> coll) {
        return !isEmpty(coll);
    }
}
