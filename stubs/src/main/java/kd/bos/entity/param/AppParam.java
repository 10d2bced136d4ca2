// Stands in for the platform class kd.bos.entity.param.AppParam.
package kd.bos.entity.param;

import java.io.Serializable;

/**
 * Which app parameters to read: the app and the organisation.
 */
public class AppParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private Long orgId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
