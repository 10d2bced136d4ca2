/*
 * Records whether an onboarding invitation was sent, with a localized description, a status number
 * for label styling and a lookup from stored code.
 */
package kd.hr.hom.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 入职邀约发送状态（sendstatus）
 */
public enum SendStatusEnum {

    /** 待发送 */
    WAIT_SEND("0", "待发送", "SendStatusEnum_0", "4"),

    /** 已发送 */
    HAS_SEND("1", "已发送", "SendStatusEnum_1", "2");

    private final String value;

    private final String desc;

    private final String descKey;

    /**
     * Keys into LabelStyleEnum: WAIT_SEND ("4") shows orange and HAS_SEND ("2") green, the same
     * colours as the two collection statuses.
     */
    private final String statusNumber;

    SendStatusEnum(String value, String desc, String descKey, String statusNumber) {
        this.value = value;
        this.desc = desc;
        this.descKey = descKey;
        this.statusNumber = statusNumber;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, descKey, "hr-hom-common", new Object[0]);
    }

    public String getStatusNumber() {
        return statusNumber;
    }

    public static SendStatusEnum getEnumByValue(String v) {
        for (SendStatusEnum value : values()) {
            // A null v throws NullPointerException; codes other than "0" and "1" return null.
            if (v.equals(value.getValue())) {
                return value;
            }
        }
        return null;
    }
}
