// Stands in for the platform class kd.hr.hbp.business.util.HRBaseDataConfigUtil.
package kd.hr.hbp.business.util;

/**
 * HR 基础配置
 */
public class HRBaseDataConfigUtil {

    /**
     * 是否启用 HR 共享服务中心。宿主中没有共享服务中心。
     */
    public static boolean getOpenhrssc() {
        return false;
    }
}
