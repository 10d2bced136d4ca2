// Stands in for the platform class kd.bos.form.field.TelephoneEdit.
package kd.bos.form.field;

public class TelephoneEdit extends TextEdit {
}
