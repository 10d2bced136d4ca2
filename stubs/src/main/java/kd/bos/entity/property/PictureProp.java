// Stands in for the platform class kd.bos.entity.property.PictureProp.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A picture field; its value is the picture's path or URL ("" when empty).
 */
public class PictureProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    @Override
    protected Object emptyValue() {
        return "";
    }

    @Override
    public Object convertValue(DynamicObject owner, Object value) {
        return value == null ? "" : value.toString();
    }
}
