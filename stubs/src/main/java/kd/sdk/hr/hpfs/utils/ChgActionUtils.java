// Stands in for the platform class kd.sdk.hr.hpfs.utils.ChgActionUtils.
package kd.sdk.hr.hpfs.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 变动操作工具
 */
public class ChgActionUtils {

    /**
     * 变动操作 id 到其所属变动类别的变动类型（hpfs_chgaction 的 chgcategory.actiontype）
     */
    public static Map<Long, DynamicObject> getChgCategoryActionType(List<Long> chgActionIds) {
        Map<Long, DynamicObject> result = new HashMap<>();
        if (chgActionIds == null || chgActionIds.isEmpty()) {
            return result;
        }
        DynamicObject[] actions = new HRBaseServiceHelper("hpfs_chgaction")
            .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", chgActionIds)});
        for (DynamicObject action : actions) {
            DynamicObject category = action.getDynamicObject("chgcategory");
            if (category != null) {
                result.put(action.getLong("id"), category.getDynamicObject("actiontype"));
            }
        }
        return result;
    }
}
