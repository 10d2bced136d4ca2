// Stands in for the platform class kd.bos.entity.property.DecimalProp.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A decimal field; its value is a BigDecimal.
 */
public class DecimalProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    @Override
    protected Object emptyValue() {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convertValue(DynamicObject owner, Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }
}
