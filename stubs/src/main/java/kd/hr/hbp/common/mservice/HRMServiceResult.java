// Stands in for the platform class kd.hr.hbp.common.mservice.HRMServiceResult.
package kd.hr.hbp.common.mservice;

/**
 * 微服务调用结果
 */
public class HRMServiceResult {

    private boolean success;

    private String message;

    public static HRMServiceResult success() {
        HRMServiceResult result = new HRMServiceResult();
        result.success = true;
        return result;
    }

    public static HRMServiceResult fail(String message) {
        HRMServiceResult result = new HRMServiceResult();
        result.success = false;
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
