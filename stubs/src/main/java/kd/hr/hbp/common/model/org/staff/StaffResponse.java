// Stands in for the platform class kd.hr.hbp.common.model.org.staff.StaffResponse.
package kd.hr.hbp.common.model.org.staff;

import java.util.List;

/**
 * 编制服务的响应：是否成功、错误信息列表与数据
 */
public class StaffResponse<T> {

    private boolean success;

    private List<String> errorMsg;

    private T data;

    public StaffResponse(boolean success, List<String> errorMsg, T data) {
        this.success = success;
        this.errorMsg = errorMsg;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<String> getErrorMsg() {
        return errorMsg;
    }

    public T getData() {
        return data;
    }
}
