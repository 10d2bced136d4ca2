// Stands in for the platform class kd.bos.entity.property.LongProp.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A whole-number field (also the primary key "id"); its value is a Long, 0 when empty.
 */
public class LongProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    @Override
    protected Object emptyValue() {
        return 0L;
    }

    @Override
    public Object convertValue(DynamicObject owner, Object value) {
        if (value instanceof Long) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return convertValue(owner, ((DynamicObject) value).getPkValue());
        }
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }
}
