// Stands in for the platform class kd.bos.form.FormMetadataCache.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Form configurations by form number; a form nobody described is captioned with its number.
 */
public class FormMetadataCache {

    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    public static FormConfig getFormConfig(String formId) {
        return CONFIGS.computeIfAbsent(formId, k -> new FormConfig(new LocaleString(k)));
    }
}
