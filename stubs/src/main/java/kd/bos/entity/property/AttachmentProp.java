// Stands in for the platform class kd.bos.entity.property.AttachmentProp.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * An attachment field: rows whose "fbasedataid" is an attachment (bd_attachment); it may be set
 * with attachment ids.
 */
public class AttachmentProp extends DynamicCollectionProperty {

    private static final long serialVersionUID = 1L;

    private static final String ATTACHMENT = "bd_attachment";

    @Override
    public DynamicObjectType getItemType() {
        if (super.getItemType() == null) {
            setItemType(MulBasedataProp.rowType(getName(), ATTACHMENT));
        }
        return super.getItemType();
    }

    @Override
    public Object createValue(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(getItemType(), owner);
    }

    @Override
    public Object convertValue(DynamicObject owner, Object value) {
        return MulBasedataProp.toRows(getItemType(), ATTACHMENT, owner, value);
    }
}
