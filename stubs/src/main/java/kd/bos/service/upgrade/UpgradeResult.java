// Stands in for the platform class kd.bos.service.upgrade.UpgradeResult.
package kd.bos.service.upgrade;

/**
 * 升级结果：是否成功、日志、错误信息与日志级别
 */
public class UpgradeResult {

    private boolean success;

    private String log;

    private String errorInfo;

    private String el;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }
}
