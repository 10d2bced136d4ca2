package kd.sdk.hr.hom.business.personinfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 候选人多行信息（语言能力、专利等）页面扩展的公共部分
 */
public interface IBasePeronInfoService {

    /**
     * @return 替换默认查询属性的属性串，逗号分隔
     */
    default String getExtProperties() {
        // Null keeps the default query properties. A non-null string replaces them rather than
        // adding to them.
        return null;
    }

    /**
     * 保存前把页面上扩展字段的值写入要保存的数据
     *
     * @param dataDy 要保存的数据
     * @param dataModel 页面模型
     */
    default void setDataModel(DynamicObject dataDy, IDataModel dataModel) {
    }
}
