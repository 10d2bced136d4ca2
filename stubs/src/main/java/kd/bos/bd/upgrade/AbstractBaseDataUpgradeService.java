// Stands in for the platform class kd.bos.bd.upgrade.AbstractBaseDataUpgradeService.
package kd.bos.bd.upgrade;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 预置基础资料升级：把预置数据的创建组织改为指定组织
 */
public abstract class AbstractBaseDataUpgradeService implements IUpgradeService {

    public abstract String getEntityName(String dbKey, String ver, String buildNo, String sqlFileName);

    public abstract String getBaseDataTableName(String dbKey, String ver, String buildNo, String sqlFileName);

    public abstract Map<Long, Long> getPresetOrgUseRangData();

    public abstract boolean isTreeType();

    /**
     * @param presetOrgs 预置数据 id 到组织 id
     * @return 成功，日志中写明改动的数据条数
     */
    protected UpgradeResult afterExecuteSqlWithResult(String dbKey, String entityName, String tableName,
                                                      Map<Long, Long> presetOrgs, boolean isTree) {
        UpgradeResult result = new UpgradeResult();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        DynamicObject[] dataList = helper.loadDynamicObjectArray(
            new QFilter[]{new QFilter("id", "in", new ArrayList<>(presetOrgs.keySet()))});
        for (DynamicObject data : dataList) {
            data.set("createorg", presetOrgs.get(data.getLong("id")));
        }
        if (dataList.length > 0) {
            helper.save(dataList);
        }
        result.setSuccess(true);
        result.setLog(entityName + " preset data upgraded: " + dataList.length);
        return result;
    }
}
