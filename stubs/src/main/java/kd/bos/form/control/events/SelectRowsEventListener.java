// Stands in for the platform class kd.bos.form.control.events.SelectRowsEventListener.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
}
