/*
 * Records the blacklist check result on an onboarding bill as "0" when it failed and "1" when it
 * passed.
 */
package kd.hr.hom.common.enums;

/**
 * 黑名单校验结果（passblackliststatus）
 */
public enum OnbrdBlackListStatusEnum {

    /** 未通过 */
    NO_PASS("0"),

    /** 通过 */
    PASS("1");

    private final String value;

    OnbrdBlackListStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
