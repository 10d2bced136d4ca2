// Stands in for the platform class kd.hr.hbp.common.enums.AnonymousTypeEnum.
package kd.hr.hbp.common.enums;

/**
 * 隐私数据的匿名化类型
 */
public enum AnonymousTypeEnum {

    /** 自定义匿名化 */
    CUSTOM("custom");

    private final String name;

    AnonymousTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
