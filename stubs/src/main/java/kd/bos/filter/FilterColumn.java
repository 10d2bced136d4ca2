// Stands in for the platform class kd.bos.filter.FilterColumn.
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;

public class FilterColumn {

    private String key;
    private String fieldName;
    private LocaleString caption;
    private String defaultValue;

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
