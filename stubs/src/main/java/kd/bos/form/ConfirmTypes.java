// Stands in for the platform class kd.bos.form.ConfirmTypes.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Submit
}
