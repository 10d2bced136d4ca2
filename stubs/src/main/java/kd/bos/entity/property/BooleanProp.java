// Stands in for the platform class kd.bos.entity.property.BooleanProp.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A check-box field; its value is a Boolean ("1"/"true" set as text count as true).
 */
public class BooleanProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    @Override
    protected Object emptyValue() {
        return Boolean.FALSE;
    }

    @Override
    public Object convertValue(DynamicObject owner, Object value) {
        if (value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value == null ? "" : value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }
}
