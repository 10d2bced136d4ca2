// Stands in for the platform class kd.sdk.hr.common.entity.ValidResult.
package kd.sdk.hr.common.entity;

/**
 * 单条数据的校验结果
 */
public class ValidResult {

    private Long id;

    private String tipType;

    private String message;

    private boolean success;

    /**
     * 校验通过
     */
    public ValidResult(Long id, String tipType, String message) {
        this(id, tipType, message, true);
    }

    public ValidResult(Long id, String tipType, String message, boolean success) {
        this.id = id;
        this.tipType = tipType;
        this.message = message;
        this.success = success;
    }

    public Long getId() {
        return id;
    }

    public String getTipType() {
        return tipType;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "ValidResult{id=" + id + ", tipType=" + tipType + ", message=" + message + ", success=" + success + "}";
    }
}
