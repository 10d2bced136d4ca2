/*
 * Supplies yes/no field support for dynamic collect forms: a BooleanField at design time, a
 * BooleanProp registered on the main type, and a CheckBoxEdit control at runtime. Unlike the
 * basedata variant, it copies nothing from the source property, and the suffix and group field
 * arguments are not used.
 */
package kd.hr.hom.business.domain.service.impl.collect;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.CheckBoxEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.BooleanField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.sdk.hr.hom.business.collect.IDynamicFiledViewService;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * 是否字段视图（是否主证件、长期有效等）
 */
public class BooleanFiledViewServiceImpl implements IDynamicFiledViewService {

    @Override
    public Field<?> buildField(IDataEntityProperty entityProperty, InfoGroupEntity.InfoGroupField infoGroupField,
        String suffix) {
        return new BooleanField();
    }

    @Override
    public void registerDynamicProps(DynamicObjectType mainType, String fieldName, IDataEntityProperty entityProperty,
        String displayName, InfoGroupEntity.InfoGroupField field) {
        // A fresh BooleanProp is handed to addFieldProp together with the source property and
        // display name.
        addFieldProp(mainType, fieldName, entityProperty, new BooleanProp(), displayName, field);
    }

    @Override
    public Control getControl(String key, AbstractFormPlugin plugin, InfoGroupEntity.InfoGroupField infoGroupField) {
        CheckBoxEdit checkBoxEdit = new CheckBoxEdit();
        checkBoxEdit.setKey(key);
        // Binding the view lets the checkbox work inside the caller's form.
        checkBoxEdit.setView(plugin.getView());
        return checkBoxEdit;
    }
}
