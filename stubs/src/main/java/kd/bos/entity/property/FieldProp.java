// Stands in for the platform class kd.bos.entity.property.FieldProp.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A simple field: must-input flag and condition, default value.
 */
public class FieldProp extends DynamicProperty implements IFieldHandle {

    private static final long serialVersionUID = 1L;

    private boolean mustInput;
    private String mustInputCondition;
    private Object defValue;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getMustInputCondition() {
        return mustInputCondition;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    @Override
    public FieldDefValue getDefValue2() {
        return new FieldDefValue(defValue == null ? null : defValue.toString());
    }

    @Override
    public Object createValue(DynamicObject owner) {
        return defValue == null ? emptyValue() : convertValue(owner, defValue);
    }

    /** The value of the field when nothing was set and there is no default. */
    protected Object emptyValue() {
        return null;
    }
}
