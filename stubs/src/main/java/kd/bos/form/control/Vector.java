// Stands in for the platform class kd.bos.form.control.Vector.
package kd.bos.form.control;

/** A clickable vector icon: a button without text. */
public class Vector extends Button {
}
