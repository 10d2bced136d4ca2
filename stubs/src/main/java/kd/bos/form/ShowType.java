// Stands in for the platform class kd.bos.form.ShowType.
package kd.bos.form;

public enum ShowType {
    Default, Modal, Floating, InContainer, InCurrentForm, MainNewTabPage, NewWindow
}
