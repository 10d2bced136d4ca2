// Stands in for the platform class kd.bos.form.MessageBoxOptions.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel, Toast
}
