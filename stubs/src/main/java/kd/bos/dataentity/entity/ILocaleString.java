// Stands in for the platform class kd.bos.dataentity.entity.ILocaleString.
package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * A text in several languages, keyed by language name (e.g. "zh_CN").
 */
public interface ILocaleString extends Map<String, String> {

    /** The text in the current language. */
    String getLocaleValue();

    /** The text in simplified Chinese. */
    String getLocaleValue_zh_CN();

    void setLocaleValue(String value);

    void setItem(String lang, String value);
}
