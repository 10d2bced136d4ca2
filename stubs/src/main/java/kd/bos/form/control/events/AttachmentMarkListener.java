// Stands in for the platform class kd.bos.form.control.events.AttachmentMarkListener.
package kd.bos.form.control.events;

public interface AttachmentMarkListener {

    default void mark(AttachmentMarkEvent evt) {
    }
}
