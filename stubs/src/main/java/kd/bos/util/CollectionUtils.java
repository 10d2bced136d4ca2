// Stands in for the platform class kd.bos.util.CollectionUtils.
package kd.bos.util;

import java.util.Collection;

/**
 * 集合判空工具
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }
}
