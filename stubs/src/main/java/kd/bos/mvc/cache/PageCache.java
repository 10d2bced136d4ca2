// Stands in for the platform class kd.bos.mvc.cache.PageCache.
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

/**
 * The page cache of one page id; every PageCache of the same page id sees the same values.
 */
public class PageCache implements IPageCache {

    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

    private final Map<String, String> values;

    public PageCache(String pageId) {
        this.values = PAGES.computeIfAbsent(pageId, k -> new LinkedHashMap<>());
    }

    @Override
    public String get(String key) {
        synchronized (values) {
            return values.get(key);
        }
    }

    @Override
    public void put(String key, String value) {
        synchronized (values) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }
    }

    @Override
    public void remove(String key) {
        synchronized (values) {
            values.remove(key);
        }
    }

    @Override
    public Map<String, String> getAll() {
        synchronized (values) {
            return new LinkedHashMap<>(values);
        }
    }

    /** Host: drops the cache of a closed page. */
    public static void release(String pageId) {
        PAGES.remove(pageId);
    }
}
