/*
 * Binds each onboarding activity to a fixed Long id and a localized description. getEnumById maps
 * an id back to its constant.
 */
package kd.hr.hom.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 入职协作活动（hrcs_activity 预置活动）
 */
public enum ActivityNumberEnum {

    /** 预约报到 */
    APPOINTMENT(1296914540574989313L, "预约报到", "ActivityNumberEnum_0"),

    /** 信息采集 */
    INFOCOLLECTION(1296914540574989314L, "信息采集", "ActivityNumberEnum_1"),

    /** 信息审核 */
    INFOAUDIT(1296914540574989315L, "信息审核", "ActivityNumberEnum_2"),

    /** 资料验收 */
    DATAACCEPTANCE(1296914540574989316L, "资料验收", "ActivityNumberEnum_3"),

    /** 入职邀约 */
    INDUCTIONINVITATION(1296914540574989317L, "入职邀约", "ActivityNumberEnum_4"),

    /** 入职报到 */
    CHECKININFO(1296914540574989312L, "入职报到", "ActivityNumberEnum_5");

    private final Long id;

    private final String desc;

    private final String descKey;

    ActivityNumberEnum(Long id, String desc, String descKey) {
        this.id = id;
        this.desc = desc;
        this.descKey = descKey;
    }

    public Long getId() {
        return id;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, descKey, "hr-hom-common", new Object[0]);
    }

    /**
     * The comparison is value.getId().equals(v), so a null argument returns null instead of
     * throwing. Boxed Longs compare by value, so an id from any source matches. For example,
     * 1296914540574989312L gives CHECKININFO even though that constant is declared last.
     */
    public static ActivityNumberEnum getEnumById(Long v) {
        for (ActivityNumberEnum value : values()) {
            if (value.getId().equals(v)) {
                return value;
            }
        }
        return null;
    }
}
