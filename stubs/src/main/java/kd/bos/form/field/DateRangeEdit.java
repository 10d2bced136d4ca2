// Stands in for the platform class kd.bos.form.field.DateRangeEdit.
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {
}
