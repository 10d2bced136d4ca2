// Stands in for the platform class kd.bos.metadata.entity.commonfield.ComboItem.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a ComboField. */
public class ComboItem {

    private String value;
    private LocaleString caption;
    private String imageKey;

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

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }
}
