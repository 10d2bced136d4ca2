/*
 * Mutable, serializable holder that pairs an attachment field key with a list of attachment maps.
 * Both references start as null and are stored as given, with no copy or default.
 */
package kd.hr.hom.common.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 页面缓存中的一个附件字段及其附件
 */
public class InfoGroupAttachEntity implements Serializable {

    private static final long serialVersionUID = -1937281504218462317L;

    /** 附件字段标识 */
    private String key;

    /** 附件 */
    private List<Map<String, Object>> attachments;

    public InfoGroupAttachEntity() {
    }

    public InfoGroupAttachEntity(String key, List<Map<String, Object>> attachments) {
        this.key = key;
        this.attachments = attachments;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<Map<String, Object>> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Map<String, Object>> attachments) {
        this.attachments = attachments;
    }
}
