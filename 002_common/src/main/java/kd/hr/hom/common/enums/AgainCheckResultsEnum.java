/*
 * Maps each re-entry check outcome to a string code from "1" to "3". There is no reverse lookup,
 * so callers compare getCode() with the stored value.
 */
package kd.hr.hom.common.enums;

/**
 * 再入职检测结果（againcheckresults）
 */
public enum AgainCheckResultsEnum {

    /** 禁止入职 */
    PROHIBIT("1"),

    /** 风险提示 */
    RISK_TIP("2"),

    /** 通过 */
    PASS("3");

    private final String code;

    AgainCheckResultsEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
