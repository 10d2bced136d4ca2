// Stands in for the platform class kd.bos.form.field.PictureEdit.
package kd.bos.form.field;

public class PictureEdit extends FieldEdit {
}
