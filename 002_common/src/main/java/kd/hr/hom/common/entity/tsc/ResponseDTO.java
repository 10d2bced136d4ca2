/*
 * Generic, mutable, serializable envelope sent back to recruitment, made of a success flag, a
 * message type and a typed result. success is a boxed Boolean, so it can be null when never set.
 */
package kd.hr.hom.common.entity.tsc;

import java.io.Serializable;

/**
 * 回传招聘（tsc）的消息体
 *
 * @param <T> 结果类型
 */
public class ResponseDTO<T> implements Serializable {

    private static final long serialVersionUID = 3388214027016645019L;

    /** 是否成功 */
    private Boolean success;

    /** 入职消息类型 */
    private String onboardType;

    /** 结果 */
    private T result;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getOnboardType() {
        return onboardType;
    }

    public void setOnboardType(String onboardType) {
        this.onboardType = onboardType;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // The result is rendered by its own toString, and null fields print as null. For example,
        // success true, type "x" and no result print as ResponseDTO{success=true, onboardType=x,
        // result=null}.
        return "ResponseDTO{success=" + success + ", onboardType=" + onboardType + ", result=" + result + "}";
    }
}
