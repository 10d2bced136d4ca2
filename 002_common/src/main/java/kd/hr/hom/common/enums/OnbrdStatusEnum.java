/*
 * Holds the four onboarding statuses with stored codes "1" to "4" and localized names. It also
 * resolves a stored code back to its constant.
 */
package kd.hr.hom.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 入职办理状态（enrollstatus）
 */
public enum OnbrdStatusEnum {

    /** 待启动 */
    WAIT_START("1", "待启动", "OnbrdStatusEnum_0"),

    /** 待入职 */
    WAIT_ONBRD("2", "待入职", "OnbrdStatusEnum_1"),

    /** 已入职 */
    HAS_ONBRD("3", "已入职", "OnbrdStatusEnum_2"),

    /** 已终止 */
    BREAK_UP("4", "已终止", "OnbrdStatusEnum_3");

    private final String value;

    private final String name;

    private final String nameKey;

    OnbrdStatusEnum(String value, String name, String nameKey) {
        this.value = value;
        this.name = name;
        this.nameKey = nameKey;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameKey, "hr-hom-common", new Object[0]);
    }

    /**
     * Returns the stored code instead of the constant name, so string concatenation or
     * String.valueOf yields "2" for WAIT_ONBRD.
     */
    @Override
    public String toString() {
        return value;
    }

    public static OnbrdStatusEnum getOnbrdStatusEnumByValue(String v) {
        for (OnbrdStatusEnum value : values()) {
            // A null v throws NullPointerException; an unknown code returns null.
            if (v.equals(value.getValue())) {
                return value;
            }
        }
        return null;
    }
}
