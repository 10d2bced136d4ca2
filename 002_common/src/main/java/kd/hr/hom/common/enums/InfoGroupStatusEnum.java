/*
 * Gives the stored codes for an information group being unfinished, finished or rejected, as "0",
 * "1" and "2".
 */
package kd.hr.hom.common.enums;

/**
 * 信息分组填写状态（hom_collectgroupstatus.infogroupstatus）
 */
public enum InfoGroupStatusEnum {

    /** 未完成 */
    UN_COMPLETE("0"),

    /** 已完成 */
    COMPLETE("1"),

    /** 已驳回 */
    REJECT("2");

    private final String status;

    InfoGroupStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
