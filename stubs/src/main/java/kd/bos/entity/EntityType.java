// Stands in for the platform class kd.bos.entity.EntityType.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.LongProp;

/**
 * The type of a bill, base data or entry row; it declares the primary key "id".
 */
public class EntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    private String alias;

    public EntityType(String name) {
        super(name);
        LongProp pk = new LongProp();
        pk.setName("id");
        registerSimpleProperty(pk);
    }

    /** The table that holds the data of this entity. */
    public String getAlias() {
        return alias == null ? "t_" + getName() : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
