/*
 * Limits the certificate types offered in information collection to two preset credential-type
 * records, each given by its fixed id with a localized display name.
 */
package kd.hr.hom.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 信息采集中可选的证件类型（hbss_credentialstype）
 */
public enum InfoGroupCertTypeEnum {

    /** 居民身份证 */
    IDCARD(1010L, "居民身份证", "InfoGroupCertTypeEnum_0"),

    /** 护照 */
    PASSPORT(1020L, "护照", "InfoGroupCertTypeEnum_1");

    private final Long id;

    private final String name;

    private final String nameKey;

    InfoGroupCertTypeEnum(Long id, String name, String nameKey) {
        this.id = id;
        this.name = name;
        this.nameKey = nameKey;
    }

    public Long getId() {
        return id;
    }

    /**
     * Loads the name from hr-hom-common under nameKey on every call, so the text follows the
     * current language.
     */
    public String getName() {
        return ResManager.loadKDString(name, nameKey, "hr-hom-common", new Object[0]);
    }
}
