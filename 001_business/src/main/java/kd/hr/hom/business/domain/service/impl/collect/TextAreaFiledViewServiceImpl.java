/*
 * Supplies the dynamic-form pieces for a multi-line text field: a text-area field definition and a
 * text-area data property, both taking their minimum and maximum length from the source
 * TextAreaProp, and a text-area edit control bound to the plugin's view. The passed property must
 * be a TextAreaProp or the casts fail.
 */
package kd.hr.hom.business.domain.service.impl.collect;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextAreaEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.sdk.hr.hom.business.collect.IDynamicFiledViewService;
import kd.sdk.hr.hom.common.InfoGroupEntity;

public class TextAreaFiledViewServiceImpl implements IDynamicFiledViewService {

	@Override
	public Field<?> buildField(IDataEntityProperty entityProperty, InfoGroupEntity.InfoGroupField infoGroupField, String suffix) {
		TextAreaProp originProp = (TextAreaProp) entityProperty;
		TextAreaField textAreaField = new TextAreaField();
		textAreaField.setMaxLength(originProp.getMaxLenth());
		textAreaField.setMinLength(originProp.getMinLenth());
		return textAreaField;
	}

	@Override
	public void registerDynamicProps(DynamicObjectType mainType, String fieldName, IDataEntityProperty entityProperty, String displayName, InfoGroupEntity.InfoGroupField field) {
		TextAreaProp originProp = (TextAreaProp) entityProperty;
		// A new property is registered instead of the source one, with only the length limits
		// copied over.
		TextAreaProp copyProperty = new TextAreaProp();
		copyProperty.setMaxLenth(originProp.getMaxLenth());
		copyProperty.setMinLenth(originProp.getMinLenth());
		addFieldProp(mainType, fieldName, entityProperty, copyProperty, displayName, field);
	}

	public Control getControl(String key, AbstractFormPlugin plugin, InfoGroupEntity.InfoGroupField infoGroupField) {
		// Only the key and the plugin's current view are set on the control.
		TextAreaEdit textEdit = new TextAreaEdit();
		textEdit.setKey(key);
		textEdit.setView(plugin.getView());
		return textEdit;
	}

}
