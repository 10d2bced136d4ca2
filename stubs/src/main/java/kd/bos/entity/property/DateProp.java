// Stands in for the platform class kd.bos.entity.property.DateProp.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A date field; its value is a java.util.Date or null.
 */
public class DateProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    @Override
    public Object convertValue(DynamicObject owner, Object value) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return value;
    }
}
