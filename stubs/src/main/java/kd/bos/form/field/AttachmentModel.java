// Host stand-in: what AttachmentEdit.getAttachmentModel() returns; turns attachment-panel data into stored attachment rows.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentModel {

    private static final String ATTACHMENT_ENTITY = "bd_attachment";
    private static final String[] KEPT = {"uid", "name", "url", "size", "description"};

    /**
     * Saves each attachment map (uid, name, url, size, description, ...) as a row of bd_attachment and
     * returns the saved rows.
     */
    public List<DynamicObject> saveAttachments(IDataModel model, String pageId, String entityNumber,
        List<Map<String, Object>> attachments) {
        List<DynamicObject> rows = new ArrayList<>();
        if (attachments == null) {
            return rows;
        }
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = new DynamicObject(MetadataServiceHelper.getDataEntityType(ATTACHMENT_ENTITY));
            for (String key : KEPT) {
                if (attachment.get(key) != null) {
                    row.set(key, attachment.get(key));
                }
            }
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return rows;
    }
}
