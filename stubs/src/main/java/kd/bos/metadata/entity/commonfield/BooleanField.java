// Stands in for the platform class kd.bos.metadata.entity.commonfield.BooleanField.
package kd.bos.metadata.entity.commonfield;

public class BooleanField extends Field<Boolean> {
}
