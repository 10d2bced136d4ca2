/*
 * Extension hooks for the education-experience page. They supply extra query properties for the
 * experience and its certificates. They fill extension fields when the page opens, and write those
 * fields back into the experience and certificates before save.
 */
package kd.sdk.hr.hom.business.personinfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

/**
 * 教育经历页面扩展
 */
public interface IEducationExpService {

    /**
     * @return 教育经历额外查询的属性，逗号分隔
     */
    default String getExtPropertiesForExp() {
        // Null by default, so no extra experience properties are named.
        return null;
    }

    /**
     * @return 教育证书额外查询的属性，逗号分隔
     */
    default String getExtPropertiesForCert() {
        // Null by default, so no extra certificate properties are named.
        return null;
    }

    /**
     * 打开页面时用教育经历及其证书初始化扩展字段
     */
    default void initViewForExt(IFormView view, DynamicObject eduExp, DynamicObjectCollection eduCerts) {
    }

    /**
     * 保存前把扩展字段的值写入教育经历
     */
    default void setValueBeforeSaveEduExp(IFormView view, DynamicObject eduExp) {
    }

    /**
     * 保存前把扩展字段的值写入教育证书
     */
    default void setValueBeforeSaveEduCert(IFormView view, DynamicObjectCollection eduCerts) {
    }
}
