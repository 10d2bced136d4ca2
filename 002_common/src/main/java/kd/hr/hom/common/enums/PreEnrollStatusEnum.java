/*
 * Stores the three appointment statuses, waiting, booked and waiting for confirmation, with
 * localized descriptions and a lookup from stored code to constant.
 */
package kd.hr.hom.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 预约状态（preenrollstatus）
 */
public enum PreEnrollStatusEnum {

    /** 待预约 */
    WAIT_RESERVATION("1", "待预约", "PreEnrollStatusEnum_0"),

    /** 已预约 */
    HAS_RESERVATION("2", "已预约", "PreEnrollStatusEnum_1"),

    /** 待预约确认 */
    WAIT_CONFIRM_RESERVATION("3", "待预约确认", "PreEnrollStatusEnum_2");

    private final String value;

    private final String desc;

    private final String descKey;

    PreEnrollStatusEnum(String value, String desc, String descKey) {
        this.value = value;
        this.desc = desc;
        this.descKey = descKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * Loads the description under descKey from hr-hom-common on each call, with the Chinese text
     * as the default.
     */
    public String getDesc() {
        return ResManager.loadKDString(desc, descKey, "hr-hom-common", new Object[0]);
    }

    public static PreEnrollStatusEnum getEnumByValue(String v) {
        for (PreEnrollStatusEnum value : values()) {
            // A null v throws NullPointerException; codes other than "1" to "3" give null.
            if (v.equals(value.getValue())) {
                return value;
            }
        }
        return null;
    }
}
