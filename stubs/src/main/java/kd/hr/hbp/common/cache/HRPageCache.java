// Stands in for the platform class kd.hr.hbp.common.cache.HRPageCache.
package kd.hr.hbp.common.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * Typed access to a view's page cache: strings are kept as they are, other values as JSON with their types.
 */
public class HRPageCache {

    private final IPageCache pageCache;

    public HRPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    public void put(String key, Object value) {
        if (value == null || value instanceof String) {
            pageCache.put(key, (String) value);
        } else {
            pageCache.put(key, JSON.toJSONString(value, SerializerFeature.WriteClassName));
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> clazz) {
        String text = pageCache.get(key);
        if (text == null || clazz == String.class) {
            return (T) text;
        }
        return JSON.parseObject(text, clazz);
    }
}
