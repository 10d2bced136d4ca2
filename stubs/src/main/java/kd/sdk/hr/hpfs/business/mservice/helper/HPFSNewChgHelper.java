// Stands in for the platform class kd.sdk.hr.hpfs.business.mservice.helper.HPFSNewChgHelper.
package kd.sdk.hr.hpfs.business.mservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;

/**
 * 新异动辅助：给新建的实体数据分配主键
 */
public class HPFSNewChgHelper {

    /**
     * 数据尚无主键时按其实体生成一个
     */
    public static void setIdFromCache(PerChgBizInfoNew perChgBizInfoNew, DynamicObject dataDy) {
        if (dataDy == null || dataDy.getLong("id") != 0L) {
            return;
        }
        String entityNumber = dataDy.getDataEntityType().getName();
        dataDy.set("id", ORM.create().genLongId(entityNumber));
    }
}
