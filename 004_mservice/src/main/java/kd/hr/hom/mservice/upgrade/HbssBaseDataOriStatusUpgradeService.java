/*
 * Runs the shared base-data original-status upgrade for one fixed id and returns its log in a
 * successful result. On any exception it fills the error fields of a local result and then throws
 * a KDException carrying the SQL error code. The caller therefore gets the exception, not a failed
 * result.
 */
package kd.hr.hom.mservice.upgrade;

import java.util.Locale;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.business.service.basedata.BaseDataOriStatusUpgradeService;

public class HbssBaseDataOriStatusUpgradeService implements IUpgradeService {
    public HbssBaseDataOriStatusUpgradeService() {
    }

    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        String upgradeDataLog;
        try {
            BaseDataOriStatusUpgradeService homBaseDataOriStatusUpgradeService = new BaseDataOriStatusUpgradeService();
            Long hrmpId = 1774698629571904512L;
            // The dbKey route and the fixed id are the only inputs; ver, iteration and sqlFileName
            // are not used.
            upgradeDataLog = homBaseDataOriStatusUpgradeService.upgrade(dbKey, hrmpId);
            upgradeResult.setLog("hbss hom basedata oristatus upgrade success: \n" + upgradeDataLog);
            upgradeResult.setSuccess(true);
            // The level is warning even on success.
            upgradeResult.setEl("warning");
            return upgradeResult;
        } catch (Exception exception) {
            upgradeResult.setErrorInfo(exception.getMessage());
            upgradeResult.setSuccess(false);
            throw new KDException(exception, BosErrorCode.sQL, new Object[]{String.format(Locale.ROOT, "Error:%s", exception.getMessage())});
        }
    }
}
