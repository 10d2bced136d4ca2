package kd.sdk.hr.hom.business.collect;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.Field;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * 信息采集动态页面中一类字段（按来源属性类型）的生成方式
 */
public interface IDynamicFiledViewService {

    /**
     * 按来源实体的属性生成页面字段
     *
     * @param entityProperty 来源实体上的属性
     * @param infoGroupField 采集字段
     * @param suffix 字段标识后缀
     */
    Field<?> buildField(IDataEntityProperty entityProperty, InfoGroupEntity.InfoGroupField infoGroupField,
            String suffix);

    /**
     * 在动态页面的数据类型上注册字段属性
     *
     * @param mainType 页面数据类型
     * @param fieldName 属性名
     * @param entityProperty 来源实体上的属性
     * @param displayName 显示名称
     * @param field 采集字段
     */
    void registerDynamicProps(DynamicObjectType mainType, String fieldName, IDataEntityProperty entityProperty,
            String displayName, InfoGroupEntity.InfoGroupField field);

    /**
     * 创建字段的运行时控件
     *
     * @param key 控件标识
     * @param plugin 页面插件
     * @param infoGroupField 采集字段
     */
    Control getControl(String key, AbstractFormPlugin plugin, InfoGroupEntity.InfoGroupField infoGroupField);

    /**
     * 以字段标识、显示名称注册复制出的属性（不存库）
     *
     * @param mainType 页面数据类型
     * @param fieldName 属性名
     * @param entityProperty 来源实体上的属性
     * @param copyProperty 复制出的属性
     * @param displayName 显示名称，为空时取来源属性的名称
     * @param field 采集字段
     */
    default void addFieldProp(DynamicObjectType mainType, String fieldName, IDataEntityProperty entityProperty,
            DynamicProperty copyProperty, String displayName, InfoGroupEntity.InfoGroupField field) {
        // The copy is registered under fieldName, not under the source property's name.
        copyProperty.setName(fieldName);
        // With no display name, the source property's name is used. With no source property
        // either, the collected field's name is used, so field must not be null then.
        if (displayName == null || displayName.isEmpty()) {
            copyProperty.setDisplayName(entityProperty == null ? new LocaleString(field.getFieldName())
                : entityProperty.getDisplayName());
        } else {
            copyProperty.setDisplayName(new LocaleString(displayName));
        }
        // A cleared alias and dbIgnore keep the copy off the database. Its value lives only on the
        // page's data type.
        copyProperty.setAlias("");
        copyProperty.setDbIgnore(true);
        // Registered last, after the name it is registered under is set.
        mainType.registerSimpleProperty(copyProperty);
    }
}
