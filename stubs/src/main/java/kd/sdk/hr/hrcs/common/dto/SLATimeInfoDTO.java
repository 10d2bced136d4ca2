// Stands in for the platform class kd.sdk.hr.hrcs.common.dto.SLATimeInfoDTO.
package kd.sdk.hr.hrcs.common.dto;

import java.util.Date;

/**
 * 活动的时效信息：创建、实际完成、最晚完成时间与耗时、剩余时长
 */
public class SLATimeInfoDTO {

    private Date createTime;

    private Date realFinishTime;

    private Date latestdFinishTime;

    private String consumingDays;

    private String remainingDays;

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getRealFinishTime() {
        return realFinishTime;
    }

    public void setRealFinishTime(Date realFinishTime) {
        this.realFinishTime = realFinishTime;
    }

    public Date getLatestdFinishTime() {
        return latestdFinishTime;
    }

    public void setLatestdFinishTime(Date latestdFinishTime) {
        this.latestdFinishTime = latestdFinishTime;
    }

    public void setConsumingDays(String consumingDays) {
        this.consumingDays = consumingDays;
    }

    public String getRemainingDays() {
        return remainingDays;
    }

    public void setRemainingDays(String remainingDays) {
        this.remainingDays = remainingDays;
    }
}
