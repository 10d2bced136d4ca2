// Stands in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A property whose value is a collection of rows of the item type.
 */
public class DynamicCollectionProperty extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        setName(name);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public Object createValue(DynamicObject owner) {
        return new DynamicObjectCollection(getItemType(), owner);
    }

    @Override
    public Object convertValue(DynamicObject owner, Object value) {
        if (value == null) {
            return createValue(owner);
        }
        return value;
    }
}
