/*
 * Mutable, serializable cache entry that holds the set of image paths for one image control.
 * Equality and the hash use only the key, so sets and maps treat entries for the same control as
 * duplicates.
 */
package kd.hr.hom.common.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * 页面缓存中一个图片控件已上传的图片；按控件标识判等
 */
public class ImageCacheEntity implements Serializable {

    private static final long serialVersionUID = -8020935211471026433L;

    /** 图片控件标识 */
    private String key;

    /** 图片全路径 */
    private Set<String> fileUrls = new HashSet<>();

    public ImageCacheEntity() {
    }

    /**
     * A null set is replaced by an empty HashSet, so after this constructor getFileUrls never
     * returns null.
     */
    public ImageCacheEntity(String key, Set<String> fileUrls) {
        this.key = key;
        this.fileUrls = fileUrls == null ? new HashSet<>() : fileUrls;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Set<String> getFileUrls() {
        return fileUrls;
    }

    /**
     * The given set is stored as is, null included, and this replaces the non-null default.
     */
    public void setFileUrls(Set<String> fileUrls) {
        this.fileUrls = fileUrls;
    }

    /**
     * Two entries with the same key and different URLs are equal, so adding the second one to a
     * HashSet is ignored and the first one's URLs stay.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ImageCacheEntity)) {
            return false;
        }
        return Objects.equals(key, ((ImageCacheEntity) obj).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }
}
