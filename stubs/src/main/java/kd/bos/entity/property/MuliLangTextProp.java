// Stands in for the platform class kd.bos.entity.property.MuliLangTextProp.
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/**
 * A multi-language text field; its value is an OrmLocaleValue.
 */
public class MuliLangTextProp extends TextProp {

    private static final long serialVersionUID = 1L;

    private boolean gl;
    private DynamicCollectionProperty localeProperty;
    private TextProp localeTextProperty;

    public void setGL(boolean gl) {
        this.gl = gl;
    }

    /** The per-language rows and their text field that hold this field's texts. */
    public void setLocaleProperty(DynamicCollectionProperty localeProperty, TextProp localeTextProperty) {
        this.localeProperty = localeProperty;
        this.localeTextProperty = localeTextProperty;
    }

    @Override
    protected Object emptyValue() {
        return new OrmLocaleValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object convertValue(DynamicObject owner, Object value) {
        if (value instanceof OrmLocaleValue) {
            return value;
        }
        OrmLocaleValue text = new OrmLocaleValue();
        if (value instanceof ILocaleString) {
            text.putAll((ILocaleString) value);
        } else if (value instanceof Map) {
            // texts by language in a map, as an import hands them in
            text.putAll(LocaleString.fromMap((Map<String, ?>) value));
        } else if (value != null) {
            text.setLocaleValue(value.toString());
        }
        return text;
    }
}
