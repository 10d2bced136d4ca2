/*
 * Codes the collaboration scheme match as "0" waiting, "1" matched or "2" failed.
 */
package kd.hr.hom.common.enums;

/**
 * 协作方案匹配状态（flowworkschemestatus）
 */
public enum WorkflowSchemeStatusEnum {

    /** 待匹配 */
    WAIT_MATCH("0"),

    /** 匹配成功 */
    MATCH_SUCCESS("1"),

    /** 匹配失败 */
    MATCH_FAIL("2");

    private final String value;

    WorkflowSchemeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
