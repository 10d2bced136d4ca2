/*
 * Supplies the date kind of dynamic field. buildField returns an unconfigured DateField whatever
 * the source property is. registerDynamicProps passes a new DateProp to addFieldProp under the
 * given name. getControl binds a DateEdit with the given key to the plugin's view. No cast of the
 * source property is done here, unlike the combo and base-data variants.
 */
package kd.hr.hom.business.domain.service.impl.collect;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.DateProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.sdk.hr.hom.business.collect.IDynamicFiledViewService;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * 日期字段视图（出生日期、入学时间等）
 */
public class DateFiledViewServiceImpl implements IDynamicFiledViewService {

    @Override
    public Field<?> buildField(IDataEntityProperty entityProperty, InfoGroupEntity.InfoGroupField infoGroupField,
        String suffix) {
        return new DateField();
    }

    @Override
    public void registerDynamicProps(DynamicObjectType mainType, String fieldName, IDataEntityProperty entityProperty,
        String displayName, InfoGroupEntity.InfoGroupField field) {
        addFieldProp(mainType, fieldName, entityProperty, new DateProp(), displayName, field);
    }

    @Override
    public Control getControl(String key, AbstractFormPlugin plugin, InfoGroupEntity.InfoGroupField infoGroupField) {
        DateEdit dateEdit = new DateEdit();
        dateEdit.setKey(key);
        dateEdit.setView(plugin.getView());
        return dateEdit;
    }
}
