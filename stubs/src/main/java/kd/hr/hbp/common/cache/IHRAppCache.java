// Stands in for the platform class kd.hr.hbp.common.cache.IHRAppCache.
package kd.hr.hbp.common.cache;

/**
 * One region of the application cache.
 */
public interface IHRAppCache {

    void put(String key, Object value);

    <T> T get(String key, Class<T> clazz);

    void remove(String key);
}
