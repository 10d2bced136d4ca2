// Stands in for the platform class kd.bos.service.upgrade.IUpgradeService.
package kd.bos.service.upgrade;

/**
 * 升级服务：执行升级脚本后调用
 */
public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
