// Stands in for the platform class kd.bos.workflow.engine.impl.util.CollectionUtil.
package kd.bos.workflow.engine.impl.util;

import java.util.Collection;

/**
 * 集合判空工具
 */
public class CollectionUtil {

    public static boolean isEmpty(Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> coll) {
        return !isEmpty(coll);
    }
}
