// Stands in for the platform class kd.bos.form.control.events.AttachmentDownloadListener.
package kd.bos.form.control.events;

public interface AttachmentDownloadListener {
}
