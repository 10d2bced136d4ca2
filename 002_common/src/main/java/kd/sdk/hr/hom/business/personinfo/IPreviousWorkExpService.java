package kd.sdk.hr.hom.business.personinfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;

/**
 * 工作经历页面扩展
 */
public interface IPreviousWorkExpService {

    /**
     * 列表展示时补充一行的扩展字段
     *
     * @param vs 行值
     * @param index 行号
     * @param workExpInfo 工作经历数据
     */
    default void setTableValue(TableValueSetter vs, int index, DynamicObject workExpInfo) {
    }
}
