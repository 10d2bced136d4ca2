/*
 * Extension hooks for the family-member page: replacing the queried property string, and copying
 * extension fields into a member before save.
 */
package kd.sdk.hr.hom.business.personinfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 家庭成员页面扩展
 */
public interface ICanFamilyService {

    /**
     * @return 替换默认查询属性的属性串，逗号分隔，为空时不替换
     */
    default String getCanFamilyExtProperties() {
        return null;
    }

    /**
     * 保存前把页面上扩展字段的值写入家庭成员
     */
    default void setDataModel(DynamicObject familyDy, IDataModel dataModel) {
    }
}
