/*
 * Holds one task switch code as a string. Callers compare getValue() with the stored field value.
 */
package kd.hr.hom.common.enums;

/**
 * 活动实例任务开关（taskswitch）；3 表示已进入HR共享服务中心
 */
public enum ActivityinsTaskSwitchEnum {

    /** 已转入共享服务中心 */
    STR_THREE("3");

    private final String value;

    ActivityinsTaskSwitchEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
