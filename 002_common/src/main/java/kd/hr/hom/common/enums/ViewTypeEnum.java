/*
 * Distinguishes routine onboarding, code "1", from rehire, code "2", with a description localized
 * through hr-hom-common. It has no lookup from code to constant.
 */
package kd.hr.hom.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 入职视图类型（viewtype）
 */
public enum ViewTypeEnum {

    /** 常规入职 */
    ROUTINE("1", "常规入职", "ViewTypeEnum_0"),

    /** 再入职 */
    AGAIN("2", "再入职", "ViewTypeEnum_1");

    private final String code;

    private final String desc;

    private final String descKey;

    ViewTypeEnum(String code, String desc, String descKey) {
        this.code = code;
        this.desc = desc;
        this.descKey = descKey;
    }

    public String getCode() {
        return code;
    }

    /**
     * Resolves the text on each call, so it follows the current language.
     */
    public String getDesc() {
        return ResManager.loadKDString(desc, descKey, "hr-hom-common", new Object[0]);
    }
}
