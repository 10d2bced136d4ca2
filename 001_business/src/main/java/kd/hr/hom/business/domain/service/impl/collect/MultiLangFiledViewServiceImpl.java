/*
 * Supplies the dynamic-form pieces for a multi-language text field of an info group: a field
 * definition keyed "field" plus the field id, a pair of data properties for the main entity and
 * its locale sub-entity, and a plain text edit control. Both the field and the main property take
 * their length limits from the source MuliLangTextProp, so the passed property must be of that
 * type or the casts fail.
 */
package kd.hr.hom.business.domain.service.impl.collect;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.sdk.hr.hom.business.collect.IDynamicFiledViewService;
import kd.sdk.hr.hom.common.InfoGroupEntity;

public class MultiLangFiledViewServiceImpl implements IDynamicFiledViewService {

	@Override
	public Field<?> buildField(IDataEntityProperty entityProperty, InfoGroupEntity.InfoGroupField infoGroupField, String suffix) {
		MuliLangTextField muliLangTextField = new MuliLangTextField();
		// The key "field"+fieldId is the form field name SyncCollectFromHcfImpl writes values
		// into; for example, field id 101 gives "field101".
		muliLangTextField.setKey("field"+infoGroupField.getFieldId());
		muliLangTextField.setDefValue("");
		muliLangTextField.setMutiLine(false);
		// Throws ClassCastException when the property is not a MuliLangTextProp.
		MuliLangTextProp originProp = (MuliLangTextProp) entityProperty;
		muliLangTextField.setMaxLength(originProp.getMaxLenth());
		muliLangTextField.setMinLength(originProp.getMinLenth());
		muliLangTextField.setGL(true);
		return muliLangTextField;
	}

	@Override
	public void registerDynamicProps(DynamicObjectType mainType, String fieldName, IDataEntityProperty entityProperty, String displayName, InfoGroupEntity.InfoGroupField field) {
		// Two properties are built: the multi-language one goes on the main type and a plain
		// TextProp goes on the locale type, and the two are linked at the end.
		MuliLangTextProp muliLangTextProp = new MuliLangTextProp();
		TextProp textProp = new TextProp();
		muliLangTextProp.setAlias("");
		textProp.setAlias("");
		MuliLangTextProp originProp = (MuliLangTextProp) entityProperty;
		muliLangTextProp.setMaxLenth(originProp.getMaxLenth());
		muliLangTextProp.setMinLenth(originProp.getMinLenth());
		muliLangTextProp.setGL(true);
		addFieldProp(mainType, fieldName, entityProperty, muliLangTextProp, displayName, field);
		// The locale type is fetched or created before its collection property is read, and the
		// TextProp is added there under the same field name.
		DynamicObjectType localeDt = mainType.getOrCreateLocaleType();
		DynamicCollectionProperty localeProp = mainType.getLocaleProperty();
		addFieldProp(localeDt, fieldName, entityProperty, textProp, displayName, field);
		// Links the main property to the locale collection and its text property, so the value is
		// held per language.
		muliLangTextProp.setLocaleProperty(localeProp, textProp);
	}

	public Control getControl(String key, AbstractFormPlugin plugin, InfoGroupEntity.InfoGroupField infoGroupField) {
		TextEdit textEdit = new TextEdit();
		textEdit.setKey(key);
		textEdit.setView(plugin.getView());
		return textEdit;
	}

}
