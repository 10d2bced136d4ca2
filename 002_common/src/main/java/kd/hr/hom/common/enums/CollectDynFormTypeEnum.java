/*
 * Gives the formtype custom-parameter values that make the information-collection dynamic form
 * open either as a configuration preview or for handling.
 */
package kd.hr.hom.common.enums;

/**
 * 信息采集动态表单的打开方式（customParam formtype）
 */
public enum CollectDynFormTypeEnum {

    /** 配置预览 */
    PRE_VIEW("preview"),

    /** 采集办理 */
    MANAGE("manage");

    private final String formType;

    CollectDynFormTypeEnum(String formType) {
        this.formType = formType;
    }

    public String getFormType() {
        return formType;
    }
}
