/*
 * Maps pre-onboarding bill status letters "A" to "G" to localized names. Unlike the other lookups
 * in these enums, getName returns display text, not a constant.
 */
package kd.hr.hom.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 预入职单单据状态（billstatus），与 PreOnBrdAuditStatusConstants 一致
 */
public enum PreOnBrdBillStatusEnum {

    /** 暂存 */
    TEMPSTORAGE("A", "暂存", "PreOnBrdBillStatusEnum_0"),

    /** 已提交 */
    ALREADYSUBMIT("B", "已提交", "PreOnBrdBillStatusEnum_1"),

    /** 已审核 */
    AUDITED("C", "已审核", "PreOnBrdBillStatusEnum_4"),

    /** 审批中 */
    APPROVING("D", "审批中", "PreOnBrdBillStatusEnum_2"),

    /** 审批不通过 */
    REJECTED("E", "审批不通过", "PreOnBrdBillStatusEnum_5"),

    /** 已废弃 */
    ABANDON("F", "已废弃", "PreOnBrdBillStatusEnum_6"),

    /** 待重新提交 */
    WAITRESUBMIT("G", "待重新提交", "PreOnBrdBillStatusEnum_3");

    private final String code;

    private final String name;

    private final String nameKey;

    PreOnBrdBillStatusEnum(String code, String name, String nameKey) {
        this.code = code;
        this.name = name;
        this.nameKey = nameKey;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按单据状态编码取名称，找不到时返回编码本身
     */
    public static String getName(String code) {
        for (PreOnBrdBillStatusEnum value : values()) {
            // equals is called on the constant's code, so a null code matches nothing and comes
            // back as null instead of throwing. For example, "D" gives the approving name and an
            // unknown "X" gives "X".
            if (value.code.equals(code)) {
                return ResManager.loadKDString(value.name, value.nameKey, "hr-hom-common", new Object[0]);
            }
        }
        return code;
    }
}
