// Stands in for the platform class kd.bos.form.control.Toolbar.
package kd.bos.form.control;

/** Its items are clicked through {@link Control#itemClick(String, String)}. */
public class Toolbar extends Control {
}
