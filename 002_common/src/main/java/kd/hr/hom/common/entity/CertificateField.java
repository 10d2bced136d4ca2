/*
 * Pairs the face and reverse image addresses of a certificate type; both are set once in the
 * constructor and have no setters.
 */
package kd.hr.hom.common.entity;

/**
 * 证件类型的正反面底图
 */
public class CertificateField {

    /** 正面底图 */
    private String faceUrl;

    /** 反面底图 */
    private String reverseUrl;

    public CertificateField(String faceUrl, String reverseUrl) {
        this.faceUrl = faceUrl;
        this.reverseUrl = reverseUrl;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public String getReverseUrl() {
        return reverseUrl;
    }
}
