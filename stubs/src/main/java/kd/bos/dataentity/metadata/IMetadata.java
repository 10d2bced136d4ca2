// Stands in for the platform class kd.bos.dataentity.metadata.IMetadata.
package kd.bos.dataentity.metadata;

/**
 * Something of the metadata that has a name.
 */
public interface IMetadata {

    String getName();
}
