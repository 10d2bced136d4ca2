// Stands in for the platform class kd.sdk.hr.common.enums.TipTypeEnum.
package kd.sdk.hr.common.enums;

/**
 * 校验提示类型
 */
public enum TipTypeEnum {

    ERROR("error"),
    WARNING("warning");

    private final String name;

    TipTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
