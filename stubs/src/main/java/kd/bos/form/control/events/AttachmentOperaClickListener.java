// Stands in for the platform class kd.bos.form.control.events.AttachmentOperaClickListener.
package kd.bos.form.control.events;

public interface AttachmentOperaClickListener {
}
