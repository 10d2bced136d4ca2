// Stands in for the platform class kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgParam.
package kd.sdk.hr.hpfs.business.perchg.bizentity;

import java.util.List;

/**
 * 人员变动请求：发起应用、结果回调队列与单据列表
 */
public class PerChgParam {

    private Long userId;

    private String appId;

    private String personQueue;

    private String resultCallBackQueue;

    private List<PerChgBizInfo> bizInfoList;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPersonQueue() {
        return personQueue;
    }

    public void setPersonQueue(String personQueue) {
        this.personQueue = personQueue;
    }

    public String getResultCallBackQueue() {
        return resultCallBackQueue;
    }

    public void setResultCallBackQueue(String resultCallBackQueue) {
        this.resultCallBackQueue = resultCallBackQueue;
    }

    public List<PerChgBizInfo> getBizInfoList() {
        return bizInfoList;
    }

    public void setBizInfoList(List<PerChgBizInfo> bizInfoList) {
        this.bizInfoList = bizInfoList;
    }
}
