/*
 * Upgrades the preset onboarding type base data by passing entity hbss_onboardtype, table
 * t_hbss_onboardtype and ids 1010 and 1020 to the inherited afterExecuteSqlWithResult overload of
 * AbstractBaseDataUpgradeService. The private overload turns the id list into a map before that
 * call. The getter overrides return only null or false.
 */
package kd.hr.hom.mservice.upgrade;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.upgrade.AbstractBaseDataUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class HbssBaseDataUpgradeService extends AbstractBaseDataUpgradeService {

    /**
     * 实体的FormId
     */
    @Override
    public String getEntityName(String dbKey, String ver, String buildNo, String sqlFileName) {
        // Returns null; this class passes the entity name as an argument in
        // afterExecuteSqlWithResult below.
        return null;
    }

    /**
     * 基础资料的数据库表名
     */
    @Override
    public String getBaseDataTableName(String dbKey, String ver, String buildNo, String sqlFileName) {
        return null;
    }

    /**
     * 待更新的预制基础资料
     */
    @Override
    public Map<Long, Long> getPresetOrgUseRangData() {
        // Returns null; the id map is built in the private overload and passed to the inherited
        // method directly.
        return null;
    }

    /**
     * 是否树状结构
     */
    @Override
    public boolean isTreeType() {
        return false;
    }

    /**
     * 升级入职类型预置基础资料
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String entity = "hbss_onboardtype";
        String table = "t_hbss_onboardtype";
        List<Long> ids = Lists.newArrayList(1010L,1020L);
        return this.afterExecuteSqlWithResult(dbKey, entity, table, ids);
    }

    /**
     * 构造默认返回结果
     * @param dbKey 数据路由
     * @param entityName 基础资料实体标识
     * @param tableName 基础资料实体对应表名
     * @param id 预置基础资料id
     * @return 返回处理结果
     */
    private UpgradeResult afterExecuteSqlWithResult(String dbKey, String entityName, String tableName, List<Long> id) {
        // For ids [1010, 1020] the map becomes {1010 → 100000, 1020 → 100000}, sized to the id
        // count. A duplicate id would collapse into one entry.
        Map<Long, Long> extOrgs = new HashMap<>(id.size());
        id.forEach((dataId) -> {
            extOrgs.put(dataId, 100000L);
        });
        // Calls the inherited five-argument overload with false as its last argument.
        return this.afterExecuteSqlWithResult(dbKey, entityName, tableName, extOrgs,false);
    }

}
