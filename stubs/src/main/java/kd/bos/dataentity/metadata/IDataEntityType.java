// Stands in for the platform class kd.bos.dataentity.metadata.IDataEntityType.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of a data object: its name (entity number) and properties.
 */
public interface IDataEntityType extends IMetadata {

    DataEntityPropertyCollection getProperties();
}
