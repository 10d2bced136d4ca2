/*
 * Codes the onboarding process as running with "1" or finished with "2".
 */
package kd.hr.hom.common.enums;

/**
 * 入职流程状态（processstatus）
 */
public enum ProcessStatusEnum {

    /** 流程进行中 */
    WAIT_PROCESS("1"),

    /** 流程已结束 */
    END_PROCESS("2");

    private final String value;

    ProcessStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
