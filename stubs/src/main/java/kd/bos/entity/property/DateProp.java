// Stands in for the platform class kd.bos.entity.property.DateProp.
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A date field; its value is a java.util.Date or null (a date text set on it is parsed).
 */
public class DateProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    @Override
    public Object convertValue(DynamicObject owner, Object value) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String) {
            return parse(((String) value).trim());
        }
        return value;
    }

    /** A date text as a client sends it ("yyyy-MM-dd", with or without the time); empty text is no date. */
    private static Date parse(String text) {
        if (text.isEmpty()) {
            return null;
        }
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
