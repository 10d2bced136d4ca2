package kd.sdk.hr.hom.business.personinfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 个人基本信息页面扩展
 */
public interface IBaseInfoService extends IHcfInfoPageService {

    /**
     * 保存前把扩展字段的值写入要保存的基本信息
     */
    default void setValueBeforeSave(IFormView view, DynamicObject baseInfo) {
    }

    /**
     * 打开页面时用基本信息初始化扩展字段
     */
    default void initViewForExt(IFormView view, DynamicObject baseInfo) {
    }
}
