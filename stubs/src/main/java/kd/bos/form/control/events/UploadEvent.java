// Stands in for the platform class kd.bos.form.control.events.UploadEvent.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object[] urls;

    /** urls: image urls (String) or, for an attachment panel, attachment maps (uid, name, url, size, ...). */
    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls == null ? new Object[0] : urls;
    }

    public Object[] getUrls() {
        return urls;
    }
}
