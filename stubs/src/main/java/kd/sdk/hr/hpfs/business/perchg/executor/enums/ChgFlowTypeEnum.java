// Stands in for the platform class kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgFlowTypeEnum.
package kd.sdk.hr.hpfs.business.perchg.executor.enums;

/**
 * 异动记录与流程的关联类型
 */
public enum ChgFlowTypeEnum {

    /** 与流程无关 */
    FLOW_UNRELATED("0");

    private final String flowType;

    ChgFlowTypeEnum(String flowType) {
        this.flowType = flowType;
    }

    public String getFlowType() {
        return flowType;
    }
}
