// Stands in for the platform class kd.bos.form.field.EmailEdit.
package kd.bos.form.field;

public class EmailEdit extends TextEdit {
}
