// Stands in for the platform class kd.bos.entity.property.IFieldHandle.
package kd.bos.entity.property;

/**
 * A field that has a default value.
 */
public interface IFieldHandle {

    FieldDefValue getDefValue2();
}
