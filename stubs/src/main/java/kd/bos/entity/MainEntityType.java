// Stands in for the platform class kd.bos.entity.MainEntityType.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/**
 * The type of a bill or base data (an entity number), with its entries.
 */
public class MainEntityType extends EntityType {

    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    /** This entity and its entries (also nested ones), by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        addEntities(this, entities);
        return entities;
    }

    /** The fields of this entity and its entries (no entries, no primary keys), by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entity : getAllEntities().values()) {
            for (IDataEntityProperty property : entity.getProperties()) {
                if (!(property instanceof EntryProp) && !"id".equals(property.getName())
                        && property != entity.getLocaleProperty()) {
                    fields.put(property.getName(), property);
                }
            }
        }
        return fields;
    }

    private static void addEntities(EntityType entity, Map<String, EntityType> entities) {
        entities.put(entity.getName(), entity);
        for (IDataEntityProperty property : entity.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
                if (itemType instanceof EntityType) {
                    addEntities((EntityType) itemType, entities);
                }
            }
        }
    }
}
