/*
 * Supplies the dynamic-form pieces for a single-line text field and picks a variant by the
 * info-group field key. Phone keys get a telephone field and edit, the email key gets an email
 * field and edit, and the bank account key gets a formatted text field. Whatever the variant, the
 * registered data property is a plain TextProp with the source lengths.
 */
package kd.hr.hom.business.domain.service.impl.collect;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.EmailEdit;
import kd.bos.form.field.TelephoneEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.EmailField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TelephoneField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.sdk.hr.hom.business.collect.IDynamicFiledViewService;
import kd.sdk.hr.hom.common.InfoGroupEntity;

public class TextFiledViewServiceImpl implements IDynamicFiledViewService {

	/**
	 * Keys are matched exactly and case-sensitively against getFieldKey().
	 */
	private final Set<String> PHONE_FIELD_LIST = ImmutableSet.of("phone","mobilephone","emrgphone");
	private final Set<String> EMAIL_FIELD_LIST = ImmutableSet.of("peremail");
	private final Set<String> BANK_FIELD_LIST = ImmutableSet.of("account");
	@Override
	public Field<?> buildField(IDataEntityProperty entityProperty, InfoGroupEntity.InfoGroupField infoGroupField, String suffix) {
		TextProp originProp = (TextProp) entityProperty;
		TextField textField = new TextField();
		// The source lengths go only onto this textField; the telephone and email variants
		// returned below are new objects without them.
		textField.setMaxLength(originProp.getMaxLenth());
		textField.setMinLength(originProp.getMinLenth());
		if (PHONE_FIELD_LIST.contains(infoGroupField.getFieldKey())) {
			TelephoneField telephoneField = new TelephoneField();
			// Turns on the telephone field's validation rule.
			telephoneField.setValidateRule(true);
			return telephoneField;
		}
		if (EMAIL_FIELD_LIST.contains(infoGroupField.getFieldKey())) {
			return new EmailField();
		}
		if (BANK_FIELD_LIST.contains(infoGroupField.getFieldKey())) {
			//银行卡号每四位显示一个空格
			textField.setTextFormat("(4, )");
			//设置银行卡号可输入的长度范围
			textField.setMinLength(16);
			// These bounds replace the source lengths copied above, so an account always allows 16
			// to 23 characters, whatever the source property says.
			textField.setMaxLength(23);
		}
		return textField;
	}

	@Override
	public void registerDynamicProps(DynamicObjectType mainType, String fieldName, IDataEntityProperty entityProperty, String displayName, InfoGroupEntity.InfoGroupField field) {
		TextProp originProp = (TextProp) entityProperty;
		TextProp copyProperty = new TextProp();
		copyProperty.setMaxLenth(originProp.getMaxLenth());
		copyProperty.setMinLenth(originProp.getMinLenth());
		// Registered for every variant, so phone, email and bank fields all store plain text with
		// the source lengths.
		addFieldProp(mainType, fieldName, entityProperty, copyProperty, displayName, field);
	}

	public Control getControl(String key, AbstractFormPlugin plugin, InfoGroupEntity.InfoGroupField infoGroupField) {
		// The TextEdit is used only when the key matches neither the phone nor the email set.
		TextEdit textEdit = new TextEdit();
		if (PHONE_FIELD_LIST.contains(infoGroupField.getFieldKey())) {
			TelephoneEdit telephoneEdit = new TelephoneEdit();
			telephoneEdit.setKey(key);
			telephoneEdit.setView(plugin.getView());
			return telephoneEdit;
		}
		if (EMAIL_FIELD_LIST.contains(infoGroupField.getFieldKey())) {
			EmailEdit emailEdit = new EmailEdit();
			emailEdit.setKey(key);
			emailEdit.setView(plugin.getView());
			return emailEdit;
		}
		textEdit.setKey(key);
		textEdit.setView(plugin.getView());
		return textEdit;
	}

}
