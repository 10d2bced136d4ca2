/*
 * Maps each audit state to a one-letter code. The letters B, C and F are also used by
 * BillStatusEnum.
 */
package kd.hr.hom.common.enums;

/**
 * 入职单审核状态（auditstatus）
 */
public enum AuditStatusEnum {

    /** 已提交 */
    SUBMIT("B"),

    /** 审核通过 */
    DEAL_COMPLETE("C"),

    /** 废弃 */
    DISCARD("F");

    private final String code;

    AuditStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
