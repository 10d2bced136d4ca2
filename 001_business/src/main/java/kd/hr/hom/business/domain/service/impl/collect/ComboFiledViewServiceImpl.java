/*
 * Builds a drop-down field, its dynamic property and its edit control for a collected info-group
 * field, taking the option list from the source property. buildField turns each source
 * ValueMapItem into a ComboItem with the same name as caption and the same value.
 * registerDynamicProps gives a new ComboProp a fresh list holding the source items. getControl
 * binds a ComboEdit under the given key to the plugin's view. The source property must be a
 * ComboProp, or the casts throw ClassCastException.
 */
package kd.hr.hom.business.domain.service.impl.collect;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.sdk.hr.hom.business.collect.IDynamicFiledViewService;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * 下拉列表字段视图：选项取来源属性的选项（是否全日制、是否最高学历等）
 */
public class ComboFiledViewServiceImpl implements IDynamicFiledViewService {

    @Override
    public Field<?> buildField(IDataEntityProperty entityProperty, InfoGroupEntity.InfoGroupField infoGroupField,
        String suffix) {
        // Options are copied in source order. For example, source items (yes, 1) and (no, 0)
        // become two ComboItems captioned yes and no, with values 1 and 0. The suffix and
        // infoGroupField are not used here.
        ComboProp originProp = (ComboProp) entityProperty;
        List<ComboItem> items = new ArrayList<>(originProp.getComboItems().size());
        for (ValueMapItem valueMapItem : originProp.getComboItems()) {
            ComboItem item = new ComboItem();
            item.setCaption(valueMapItem.getName());
            item.setValue(valueMapItem.getValue());
            items.add(item);
        }
        ComboField comboField = new ComboField();
        comboField.setItems(items);
        return comboField;
    }

    @Override
    public void registerDynamicProps(DynamicObjectType mainType, String fieldName, IDataEntityProperty entityProperty,
        String displayName, InfoGroupEntity.InfoGroupField field) {
        ComboProp originProp = (ComboProp) entityProperty;
        ComboProp copyProperty = new ComboProp();
        // A new list, so the copy's option list is a separate list object from the source
        // property's, though the items in it are shared.
        copyProperty.setComboItems(new ArrayList<>(originProp.getComboItems()));
        addFieldProp(mainType, fieldName, entityProperty, copyProperty, displayName, field);
    }

    @Override
    public Control getControl(String key, AbstractFormPlugin plugin, InfoGroupEntity.InfoGroupField infoGroupField) {
        ComboEdit comboEdit = new ComboEdit();
        comboEdit.setKey(key);
        comboEdit.setView(plugin.getView());
        return comboEdit;
    }
}
