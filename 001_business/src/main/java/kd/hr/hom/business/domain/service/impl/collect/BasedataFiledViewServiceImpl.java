/*
 * Supplies single-choice basedata field support for dynamic collect forms: the design-time field,
 * the runtime property and the edit control. Both the field and the property copy the base entity
 * id from the source property, so the generated field refers to the same basedata as the field it
 * mirrors.
 */
package kd.hr.hom.business.domain.service.impl.collect;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.sdk.hr.hom.business.collect.IDynamicFiledViewService;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * 单选基础资料字段视图：引用来源属性的基础资料
 */
public class BasedataFiledViewServiceImpl implements IDynamicFiledViewService {

    @Override
    public Field<?> buildField(IDataEntityProperty entityProperty, InfoGroupEntity.InfoGroupField infoGroupField,
        String suffix) {
        BasedataField basedataField = new BasedataField();
        // The cast requires the source property to be a BasedataProp; any other type throws
        // ClassCastException.
        basedataField.setBaseEntityId(((BasedataProp) entityProperty).getBaseEntityId());
        return basedataField;
    }

    @Override
    public void registerDynamicProps(DynamicObjectType mainType, String fieldName, IDataEntityProperty entityProperty,
        String displayName, InfoGroupEntity.InfoGroupField field) {
        BasedataProp copyProperty = new BasedataProp();
        copyProperty.setBaseEntityId(((BasedataProp) entityProperty).getBaseEntityId());
        // Registering the property is left to addFieldProp, which receives the new BasedataProp
        // along with the source property.
        addFieldProp(mainType, fieldName, entityProperty, copyProperty, displayName, field);
    }

    @Override
    public Control getControl(String key, AbstractFormPlugin plugin, InfoGroupEntity.InfoGroupField infoGroupField) {
        BasedataEdit basedataEdit = new BasedataEdit();
        basedataEdit.setKey(key);
        // The control is bound to the plugin's current view so it works inside the caller's form.
        basedataEdit.setView(plugin.getView());
        return basedataEdit;
    }
}
