// Stands in for the platform class kd.bos.form.field.DecimalEdit.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
