// Stands in for the platform class kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum.
package kd.hr.hbp.bussiness.cert;

/**
 * 许可校验结果的提示类型
 */
public enum HRCertPromptInfoTypeEnum {

    /** 禁止：许可不足，操作不允许 */
    FORBIDDEN("forbidden");

    private final String name;

    HRCertPromptInfoTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
