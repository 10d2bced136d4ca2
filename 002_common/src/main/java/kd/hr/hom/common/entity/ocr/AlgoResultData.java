/*
 * Mutable, serializable reply from a recognition service, made of a trace id, an integer error
 * code, a description and an untyped data payload. The three-argument constructor leaves data
 * null, and the no-argument one leaves errorCode at 0 with every reference null. Since data is a
 * plain Object, readers check errorCode before casting or converting it.
 */
package kd.hr.hom.common.entity.ocr;

import java.io.Serializable;

/**
 * 识别服务（OCR）的返回：错误码为 0 时 data 为识别结果
 */
public class AlgoResultData implements Serializable {

    private static final long serialVersionUID = -697024181253361471L;

    /** 追踪id */
    private String traceId;

    /** 错误码，0 为成功 */
    private int errorCode;

    /** 错误说明 */
    private String description;

    /** 识别结果 */
    private Object data;

    public AlgoResultData() {
    }

    public AlgoResultData(String traceId, int errorCode, String description) {
        this.traceId = traceId;
        this.errorCode = errorCode;
        this.description = description;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
