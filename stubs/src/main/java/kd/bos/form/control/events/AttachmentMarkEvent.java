// Stands in for the platform class kd.bos.form.control.events.AttachmentMarkEvent.
package kd.bos.form.control.events;

import java.util.EventObject;

public class AttachmentMarkEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String uid;
    private final String description;

    public AttachmentMarkEvent(Object source, String uid, String description) {
        super(source);
        this.uid = uid;
        this.description = description;
    }

    public String getUid() {
        return uid;
    }

    public String getDescription() {
        return description;
    }
}
