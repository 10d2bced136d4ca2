// Stands in for the platform class kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus.
package kd.hr.hbp.common.constants.newhismodel;

/**
 * 历史模型数据版本状态（datastatus）
 */
public enum EnumHisDataVersionStatus {

    /** 生效中 */
    EFFECTING("1");

    private final String status;

    EnumHisDataVersionStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
