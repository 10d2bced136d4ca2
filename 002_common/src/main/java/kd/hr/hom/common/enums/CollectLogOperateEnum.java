/*
 * Maps the three review outcomes of information collection, reject for changes, pass and fail, to
 * the operate-type codes "1" to "3" stored on the collection log.
 */
package kd.hr.hom.common.enums;

/**
 * 信息采集日志的操作类型（hom_collectlog.operatetype）
 */
public enum CollectLogOperateEnum {

    /** 驳回修改 */
    APPROVE_REJECT("1"),

    /** 审核通过 */
    APPROVE_PASS("2"),

    /** 审核不通过 */
    APPROVE_FAIL("3");

    private final String operateType;

    CollectLogOperateEnum(String operateType) {
        this.operateType = operateType;
    }

    public String getOperateType() {
        return operateType;
    }
}
