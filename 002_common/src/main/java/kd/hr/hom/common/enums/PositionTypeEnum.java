/*
 * Codes the position mode as "0" standard position, "1" position or "2" job, read through
 * getValue.
 */
package kd.hr.hom.common.enums;

/**
 * 任岗模式（apositiontype）
 */
public enum PositionTypeEnum {

    /** 标准岗位 */
    POSITIONTYPE_STDPOSITION("0"),

    /** 岗位 */
    POSITIONTYPE_POSITION("1"),

    /** 职位 */
    POSITIONTYPE_JOB("2");

    private final String value;

    PositionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
