/*
 * Mutable, serializable reply from a face detection service: trace id, error code, description and
 * the number of faces found. isRightFacePhoto combines the error code and the face count into a
 * single yes-or-no answer.
 */
package kd.hr.hom.common.entity.ocr;

import java.io.Serializable;

/**
 * 人脸检测服务的返回：错误码为 0 且检测到人脸（faceNum 大于 0）时为合格的人像照片
 */
public class FaceDetectResult implements Serializable {

    private static final long serialVersionUID = 2893350816117413275L;

    /** 追踪id */
    private String traceId;

    /** 错误码，0 为成功 */
    private int errorCode;

    /** 错误说明 */
    private String description;

    /** 检测到的人脸数 */
    private int faceNum;

    public FaceDetectResult() {
    }

    /**
     * faceNum stays at 0 here, so an instance built this way always fails isRightFacePhoto.
     */
    public FaceDetectResult(String traceId, int errorCode, String description) {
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

    public int getFaceNum() {
        return faceNum;
    }

    public void setFaceNum(int faceNum) {
        this.faceNum = faceNum;
    }

    /**
     * Requires both conditions. errorCode 0 with faceNum 2 gives true, errorCode 0 with faceNum 0
     * gives false, and any nonzero errorCode gives false whatever the face count.
     */
    public boolean isRightFacePhoto() {
        return errorCode == 0 && faceNum > 0;
    }
}
