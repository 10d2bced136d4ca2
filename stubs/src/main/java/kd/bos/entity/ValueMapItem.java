// Stands in for the platform class kd.bos.entity.ValueMapItem.
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One item of a drop-down field: value, shown name, image.
 */
public class ValueMapItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String imageKey;
    private String value;
    private LocaleString name;

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
