// Stands in for the platform class kd.bos.dataentity.metadata.IDataEntityProperty.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A property of a data object type.
 */
public interface IDataEntityProperty extends IMetadata {

    LocaleString getDisplayName();

    /** The value of this property on the data object. */
    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
