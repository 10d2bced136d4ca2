package kd.sdk.hr.hom.business.personinfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;

/**
 * 专利信息页面扩展
 */
public interface IRsmpatinvService extends IBasePeronInfoService {

    /**
     * 列表展示时补充一行的扩展字段
     *
     * @param vs 行值
     * @param index 行号
     * @param rsmpatinvInfo 专利数据
     */
    default void setTableValue(TableValueSetter vs, int index, DynamicObject rsmpatinvInfo) {
    }
}
