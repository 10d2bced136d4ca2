// Stands in for the platform class kd.bos.form.field.TextEdit.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
