// Stands in for the platform class kd.hr.hpfs.common.utils.ObjectUtils.
package kd.hr.hpfs.common.utils;

import kd.hr.hbp.common.util.HRObjectUtils;

/**
 * 对象判空工具
 */
public class ObjectUtils {

    public static boolean isEmpty(Object obj) {
        return HRObjectUtils.isEmpty(obj);
    }
}
