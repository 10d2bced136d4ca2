// Stands in for the platform class kd.bos.entity.property.MulBasedataProp.
package kd.bos.entity.property;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A multi-select base-data field: its value is a MulBasedataDynamicObjectCollection whose rows
 * hold the chosen base data in "fbasedataid". It may be set with ids, base data or such rows.
 */
public class MulBasedataProp extends DynamicCollectionProperty implements IFieldHandle {

    private static final long serialVersionUID = 1L;

    static final String BASEDATA = "fbasedataid";

    private String baseEntityId;
    private boolean mustInput;
    private String mustInputCondition;
    private Object defValue;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        setItemType(null);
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
    public DynamicObjectType getItemType() {
        if (super.getItemType() == null) {
            setItemType(rowType(getName(), baseEntityId));
        }
        return super.getItemType();
    }

    @Override
    public Object createValue(DynamicObject owner) {
        return defValue == null ? new MulBasedataDynamicObjectCollection(getItemType(), owner)
            : convertValue(owner, defValue);
    }

    @Override
    public Object convertValue(DynamicObject owner, Object value) {
        return toRows(getItemType(), baseEntityId, owner, value);
    }

    /** The row type: "fbasedataid" refers to the base entity. */
    static DynamicObjectType rowType(String name, String baseEntityId) {
        DynamicObjectType type = new DynamicObjectType(name);
        LongProp pk = new LongProp();
        pk.setName("id");
        type.registerSimpleProperty(pk);
        BasedataProp basedata = new BasedataProp();
        basedata.setName(BASEDATA);
        basedata.setBaseEntityId(baseEntityId);
        type.registerSimpleProperty(basedata);
        return type;
    }

    /** Rows for the value: ids, base data objects, rows, or a collection or array of them. */
    static MulBasedataDynamicObjectCollection toRows(DynamicObjectType itemType, String baseEntityId,
            DynamicObject owner, Object value) {
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(itemType, owner);
        for (Object item : items(value)) {
            Object basedata = item;
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty(BASEDATA)) {
                basedata = ((DynamicObject) item).get(BASEDATA);
            } else if (!(item instanceof DynamicObject)) {
                basedata = DataStore.reference(baseEntityId, item);
            }
            if (basedata != null) {
                rows.addNew().set(BASEDATA, basedata);
            }
        }
        return rows;
    }

    private static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else if (value != null) {
            items.add(value);
        }
        return items;
    }
}
