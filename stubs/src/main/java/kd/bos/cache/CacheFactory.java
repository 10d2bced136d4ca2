// Stands in for the platform class kd.bos.cache.CacheFactory.
package kd.bos.cache;

/**
 * 缓存工厂：缓存都在内存中
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
