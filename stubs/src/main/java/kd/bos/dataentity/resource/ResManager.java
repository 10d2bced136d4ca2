// Stands in for the platform class kd.bos.dataentity.resource.ResManager.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;

/**
 * User texts: the stand-in has one language, so a text is its own translation.
 */
public class ResManager {

    private ResManager() {
    }

    /**
     * The text itself; with arguments, the text filled with them: a MessageFormat pattern ({0}, {1}, ...) or else a
     * String.format pattern (%s), the callers write both.
     */
    public static String loadKDString(String text, String key, String app, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return text.contains("{0") ? MessageFormat.format(text, args) : String.format(text, args);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    public static String loadResFormat(String text, String key, String app, Object... args) {
        return loadKDString(text, key, app, args);
    }

    /** The text as a locale string in the current language. */
    public static LocaleString getLocaleString(String text, String key, String app) {
        // Key and app are ignored here; the platform looks the text up by them.
        return new LocaleString(RequestContext.get().getLang().name(), text);
    }
}
