// Stands in for the platform class kd.bos.form.field.AttachmentEdit.
package kd.bos.form.field;

/** The edit control of an attachment field. */
public class AttachmentEdit extends FieldEdit {

    private final AttachmentModel attachmentModel = new AttachmentModel();

    public AttachmentModel getAttachmentModel() {
        return attachmentModel;
    }
}
