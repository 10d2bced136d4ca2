// Stands in for the platform class kd.bos.metadata.entity.commonfield.IntegerField.
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends Field<Integer> {
}
