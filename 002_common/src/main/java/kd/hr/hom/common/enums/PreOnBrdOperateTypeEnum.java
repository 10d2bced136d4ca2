package kd.hr.hom.common.enums;

/**
 * 预入职单的保存与提交操作
 */
public enum PreOnBrdOperateTypeEnum {

    /** 保存 */
    SAVE,

    /** 提交 */
    SUBMIT
}
