/*
 * Maps the three kinds of collected field, text, image and attachment, to the codes "0", "1" and
 * "2".
 */
package kd.hr.hom.common.enums;

/**
 * 信息采集字段类型（field.fieldtype）
 */
public enum InfoGroupFieldTypeEnum {

    /** 文本 */
    TEXT("0"),

    /** 图片 */
    IMAGE("1"),

    /** 附件 */
    ATTACH("2");

    private final String fieldType;

    InfoGroupFieldTypeEnum(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getFieldType() {
        return fieldType;
    }
}
