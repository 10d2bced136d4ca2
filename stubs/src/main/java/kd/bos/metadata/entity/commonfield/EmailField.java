// Stands in for the platform class kd.bos.metadata.entity.commonfield.EmailField.
package kd.bos.metadata.entity.commonfield;

public class EmailField extends TextField {
}
