// Stands in for the platform class kd.bos.dataentity.entity.LocaleString.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * A text in several languages; empty when no language has a non-blank text.
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    /** The text in the current language. */
    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        setItem(lang, value);
    }

    public static LocaleString fromMap(Map<String, ?> map) {
        LocaleString text = new LocaleString();
        if (map != null) {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                text.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
            }
        }
        return text;
    }

    static String currentLang() {
        return RequestContext.get().getLang().name();
    }

    @Override
    public String getLocaleValue() {
        String value = get(currentLang());
        if (value == null) {
            value = get(DEFAULT_LANG);
        }
        if (value == null) {
            for (String any : values()) {
                if (any != null) {
                    return any;
                }
            }
        }
        return value;
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get(DEFAULT_LANG);
    }

    @Override
    public void setLocaleValue(String value) {
        put(currentLang(), value);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public boolean isEmpty() {
        for (String value : values()) {
            if (value != null && !value.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
