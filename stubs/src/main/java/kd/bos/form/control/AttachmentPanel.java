// Stands in for the platform class kd.bos.form.control.AttachmentPanel.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.AttachmentMarkListener;

/** Keeps the attachments shown in the panel as maps (uid, name, url, size, description, ...). */
public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachmentData = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachmentData);
    }

    public void bindData(List<Map<String, Object>> attachments) {
        attachmentData.clear();
        if (attachments != null) {
            attachmentData.addAll(attachments);
        }
    }

    public void addMarkListener(AttachmentMarkListener listener) {
        addListener(AttachmentMarkListener.class, listener);
    }

    /** Attachments (maps) uploaded by the user are added to the panel, then the upload listeners run. */
    @Override
    @SuppressWarnings("unchecked")
    public void upload(Object[] urls) {
        if (urls != null) {
            for (Object url : urls) {
                if (url instanceof Map) {
                    attachmentData.add((Map<String, Object>) url);
                }
            }
        }
        super.upload(urls);
    }

    /** Attachments (maps with a uid) removed by the user leave the panel, then the upload listeners run. */
    @Override
    public void remove(Object[] urls) {
        if (urls != null) {
            for (Object url : urls) {
                if (url instanceof Map) {
                    Object uid = ((Map<?, ?>) url).get("uid");
                    attachmentData.removeIf(attachment -> uid != null && uid.equals(attachment.get("uid")));
                }
            }
        }
        super.remove(urls);
    }
}
