// Stands in for the platform class kd.bos.form.control.Vector.
package kd.bos.form.control;

public class Vector extends Control {
}
