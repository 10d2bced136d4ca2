// Stands in for the platform class kd.bos.entity.property.TextProp.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * A text field; its value is a String, "" when empty.
 */
public class TextProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private int maxLenth = 255;
    private int minLenth;

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    public int getMinLenth() {
        return minLenth;
    }

    public void setMinLenth(int minLenth) {
        this.minLenth = minLenth;
    }

    @Override
    protected Object emptyValue() {
        return "";
    }

    @Override
    public Object convertValue(DynamicObject owner, Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value.toString();
    }
}
