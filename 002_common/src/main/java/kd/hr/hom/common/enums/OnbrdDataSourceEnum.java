/*
 * Records where an onboarding bill came from: "1" onboarding itself, "2" recruitment, "3" a
 * third-party system.
 */
package kd.hr.hom.common.enums;

/**
 * 入职单来源（datasource）
 */
public enum OnbrdDataSourceEnum {

    /** 入职管理 */
    HOM("1"),

    /** 招聘 */
    TSC("2"),

    /** 第三方系统 */
    THIRD_SYS("3");

    private final String value;

    OnbrdDataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
