/*
 * Codes "1" to "5" record how an onboarding bill was created: by hand, by import as new or as
 * update, or by integration.
 */
package kd.hr.hom.common.enums;

/**
 * 入职单初始化方式
 */
public enum InitTypeEnum {

    /** 新增单据 */
    ONBRD_NEW_ADDONE("1"),

    /** 导入新增 */
    ONBRD_NEW_IMPORT("2"),

    /** 导入更新 */
    ONBRD_UPDATE_IMPORT("3"),

    /** 招聘集成新增 */
    ONBRD_NEW_INTEGERATE_TSC("4"),

    /** 第三方系统集成新增 */
    ONBRD_NEW_INTEGERATE_THIRDSYS("5");

    private final String value;

    InitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
