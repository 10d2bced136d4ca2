// Stands in for the platform class kd.bos.form.field.ComboItem.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a combo drop-down: value and caption. */
public class ComboItem {

    private String id;
    private String value;
    private LocaleString caption;

    public void setId(String id) {
        this.id = id;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
