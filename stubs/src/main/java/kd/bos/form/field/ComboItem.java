// Stands in for the platform class kd.bos.form.field.ComboItem.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a combo drop-down: value and caption. */
public class ComboItem {

    private String id;
    private String value;
    private LocaleString caption;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
