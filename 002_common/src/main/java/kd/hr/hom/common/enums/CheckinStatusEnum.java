/*
 * Maps each check-in state to a string code and a description localized from hr-hom-common.
 * toString is overridden so that the code, not the constant name, appears in text.
 */
package kd.hr.hom.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 报到状态（checkinstatus）
 */
public enum CheckinStatusEnum {

    /** 待报到 */
    WAIT_CHECKIN("1", "待报到", "CheckinStatusEnum_0"),

    /** 已报到 */
    HAS_CHECKIN("2", "已报到", "CheckinStatusEnum_1"),

    /** 报到异常 */
    CHECKIN_EXCEPTION("3", "报到异常", "CheckinStatusEnum_2"),

    /** 报到待确认 */
    CHECKIN_WAIT_CONFIRM("4", "报到待确认", "CheckinStatusEnum_3");

    private final String value;

    private final String desc;

    private final String descKey;

    CheckinStatusEnum(String value, String desc, String descKey) {
        this.value = value;
        this.desc = desc;
        this.descKey = descKey;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, descKey, "hr-hom-common", new Object[0]);
    }

    /**
     * String concatenation and String.valueOf give "2" for HAS_CHECKIN. name() still gives the
     * constant name, and valueOf(String) still expects that name, not the code.
     */
    @Override
    public String toString() {
        return value;
    }
}
