// Stands in for the platform class kd.bos.form.field.TextAreaEdit.
package kd.bos.form.field;

public class TextAreaEdit extends TextEdit {
}
