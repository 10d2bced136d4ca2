// Stands in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;

/**
 * The type of a dynamic object: a name (the entity number) and its declared properties.
 * A data object may still hold values of undeclared properties.
 */
public class DynamicObjectType implements IDataEntityType, Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private static final String LOCALE_PROPERTY = "multilanguagetext";

    private String name;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The declared property of that name, or null; "x_id" of a base data field x holds the id of its base data. */
    public DynamicProperty getProperty(String name) {
        IDataEntityProperty property = properties.get(name);
        if (property == null && name.endsWith("_id")
            && properties.get(name.substring(0, name.length() - "_id".length())) instanceof BasedataProp) {
            DynamicProperty idProperty = new DynamicProperty();
            idProperty.setName(name);
            idProperty.setParent(this);
            return idProperty;
        }
        return property instanceof DynamicProperty ? (DynamicProperty) property : null;
    }

    /** Declares the property, replacing one of the same name. */
    public void registerSimpleProperty(DynamicProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        properties.add(property);
        property.setParent(this);
    }

    /** The row type that holds the texts of the multi-language fields, one row per language. */
    public DynamicObjectType getOrCreateLocaleType() {
        DynamicCollectionProperty property = getLocaleProperty();
        if (property == null) {
            property = new DynamicCollectionProperty(LOCALE_PROPERTY, new DynamicObjectType(name + "_l")) {
                private static final long serialVersionUID = 1L;

                @Override
                public Object createValue(DynamicObject owner) {
                    return new LocaleDynamicObjectCollection(getItemType(), owner);
                }
            };
            registerSimpleProperty(property);
        }
        return property.getItemType();
    }

    public DynamicCollectionProperty getLocaleProperty() {
        DynamicProperty property = getProperty(LOCALE_PROPERTY);
        return property instanceof DynamicCollectionProperty ? (DynamicCollectionProperty) property : null;
    }

    /** A copy with its own property list (the properties themselves are shared). */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection(properties);
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
