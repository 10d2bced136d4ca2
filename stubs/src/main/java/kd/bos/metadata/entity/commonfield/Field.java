// Stands in for the platform class kd.bos.metadata.entity.commonfield.Field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

/** The design-time description of a field (T: the kind of its value; not used by the stand-in). */
public abstract class Field<T> {

    private String id;
    private String key;
    private boolean mustInput;
    private LocaleString emptyText;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The hint shown in the empty field (callers set it by reflection). */
    public LocaleString getEmptyText() {
        return emptyText;
    }

    public void setEmptyText(LocaleString emptyText) {
        this.emptyText = emptyText;
    }
}
