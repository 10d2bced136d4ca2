// Stands in for the platform class kd.hr.hbp.business.service.basedata.BaseDataOriStatusUpgradeService.
package kd.hr.hbp.business.service.basedata;

/**
 * 基础资料原始状态升级。宿主中没有待升级的历史基础资料，升级只返回日志。
 */
public class BaseDataOriStatusUpgradeService {

    /**
     * @return 升级日志
     */
    public String upgrade(String dbKey, Long appId) {
        return "no base data of app " + appId + " to upgrade in " + dbKey;
    }
}
