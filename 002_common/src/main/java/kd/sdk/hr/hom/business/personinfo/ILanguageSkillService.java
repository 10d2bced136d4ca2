package kd.sdk.hr.hom.business.personinfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;

/**
 * 语言能力页面扩展
 */
public interface ILanguageSkillService extends IBasePeronInfoService {

    /**
     * @return 编辑页面展示的属性串，逗号分隔
     */
    default String getExtShowField() {
        // The default null keeps the edit page's default shown fields.
        return null;
    }

    /**
     * 列表展示时补充一行的扩展字段
     *
     * @param vs 行值
     * @param index 行号
     * @param skillInfo 语言能力数据
     */
    default void setTableValue(TableValueSetter vs, int index, DynamicObject skillInfo) {
    }
}
