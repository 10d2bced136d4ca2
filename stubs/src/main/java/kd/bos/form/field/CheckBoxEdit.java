// Stands in for the platform class kd.bos.form.field.CheckBoxEdit.
package kd.bos.form.field;

public class CheckBoxEdit extends FieldEdit {
}
