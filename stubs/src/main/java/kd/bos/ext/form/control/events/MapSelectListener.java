// Stands in for the platform class kd.bos.ext.form.control.events.MapSelectListener.
package kd.bos.ext.form.control.events;

public interface MapSelectListener {

    default void select(MapSelectEvent evt) {
    }
}
