// Stands in for the platform class kd.bos.form.control.events.EntryGridSetRowDataListener.
package kd.bos.form.control.events;

public interface EntryGridSetRowDataListener {
}
