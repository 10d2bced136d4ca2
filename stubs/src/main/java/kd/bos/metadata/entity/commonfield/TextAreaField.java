// Stands in for the platform class kd.bos.metadata.entity.commonfield.TextAreaField.
package kd.bos.metadata.entity.commonfield;

public class TextAreaField extends TextField {
}
