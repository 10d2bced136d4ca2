/*
 * Holds the infoType value that marks a licence check result as forbidden.
 */
package kd.hr.hom.common.enums;

/**
 * 许可校验结果类型（validate 结果中的 infoType）
 */
public enum VerifyCertTypeEnum {

    /** 禁止 */
    FORBIDDEN("forbidden");

    private final String value;

    VerifyCertTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
