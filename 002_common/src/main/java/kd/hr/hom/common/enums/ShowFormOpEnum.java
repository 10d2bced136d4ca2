/*
 * Pairs entity numbers with operation numbers for which a page guide is supported. A constant is
 * found only when both the entity and the operation match.
 */
package kd.hr.hom.common.enums;

/**
 * 方案中心单据页面引导支持的（实体, 操作）
 */
public enum ShowFormOpEnum {

    /** 信息审核驳回修改 */
    COLLECT_APPROVE_REJECT("hom_collect", "donothing_approvereject"),

    /** 信息审核不通过 */
    COLLECT_APPROVE_FAIL("hom_collect", "donothing_approvefail");

    private final String entityNum;

    private final String opNum;

    ShowFormOpEnum(String entityNum, String opNum) {
        this.entityNum = entityNum;
        this.opNum = opNum;
    }

    public static ShowFormOpEnum getShowFormOpEnum(String entityNum, String opNum) {
        for (ShowFormOpEnum value : values()) {
            // equals is called on the constant's fields, so null arguments simply miss and return
            // null. hom_collect with any other operation also returns null.
            if (value.entityNum.equals(entityNum) && value.opNum.equals(opNum)) {
                return value;
            }
        }
        return null;
    }
}
