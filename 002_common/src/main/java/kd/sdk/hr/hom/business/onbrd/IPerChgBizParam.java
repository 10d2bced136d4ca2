package kd.sdk.hr.hom.business.onbrd;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 同步人员档案（人员变动）参数扩展
 */
public interface IPerChgBizParam {

    /**
     * 构造变动参数后调用，可修改变动数据
     *
     * @param onbrdBill 入职单
     * @param dataRow 变动数据
     */
    default void setPerChgBizParam(DynamicObject onbrdBill, Map<String, List<Long>> dataRow) {
    }
}
