// Stands in for the platform class kd.bos.form.field.events.AfterF7SelectListener.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    default void afterF7Select(AfterF7SelectEvent evt) {
    }
}
