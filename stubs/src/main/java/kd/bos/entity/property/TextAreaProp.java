// Stands in for the platform class kd.bos.entity.property.TextAreaProp.
package kd.bos.entity.property;

/**
 * A multi-line text field.
 */
public class TextAreaProp extends TextProp {

    private static final long serialVersionUID = 1L;
}
