// Stands in for the platform class kd.bos.entity.property.BasedataProp.
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A base-data field: its value is the referenced data object of the base entity. Set with an id,
 * it refers to that object of the data store ("x_id" reads the id).
 */
public class BasedataProp extends DynamicProperty implements IFieldHandle {

    private static final long serialVersionUID = 1L;

    private String baseEntityId;
    private boolean mustInput;
    private String mustInputCondition;
    private Object defValue;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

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
        return defValue == null ? null : convertValue(owner, defValue);
    }

    /** A reference: the object, its id, or its JSON form (a map with the id, as an import hands it in). */
    @Override
    public Object convertValue(DynamicObject owner, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (value instanceof Map) {
            Object id = ((Map<?, ?>) value).get("id");
            return id == null ? null : DataStore.reference(baseEntityId, id);
        }
        return DataStore.reference(baseEntityId, value);
    }
}
