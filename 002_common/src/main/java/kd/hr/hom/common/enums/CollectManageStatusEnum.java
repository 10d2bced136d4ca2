/*
 * Pairs each collection status code with a localized label, the page to open for that status and a
 * status number for label styling. valueByStatus turns a stored code back into its constant.
 */
package kd.hr.hom.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 信息采集状态（采集单 collectstatus）
 */
public enum CollectManageStatusEnum {

    /** 待提交 */
    SUBMIT("10", "待提交", "CollectManageStatusEnum_0", "hom_collectmanagesub", "4"),

    /** 已提交 */
    FINISH("20", "已提交", "CollectManageStatusEnum_1", "hom_collectmanagefin", "2");

    private final String status;

    private final String desc;

    private final String descKey;

    private final String pageId;

    /**
     * The status number keys into LabelStyleEnum, so SUBMIT ("4") shows orange and FINISH ("2")
     * shows green.
     */
    private final String statusNumber;

    CollectManageStatusEnum(String status, String desc, String descKey, String pageId, String statusNumber) {
        this.status = status;
        this.desc = desc;
        this.descKey = descKey;
        this.pageId = pageId;
        this.statusNumber = statusNumber;
    }

    public String getStatus() {
        return status;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, descKey, "hr-hom-common", new Object[0]);
    }

    public String getPageId() {
        return pageId;
    }

    public String getStatusNumber() {
        return statusNumber;
    }

    public static CollectManageStatusEnum valueByStatus(String v) {
        for (CollectManageStatusEnum value : values()) {
            // Calls equals on v, so a null code throws NullPointerException. An unknown code such
            // as "30" falls through to null.
            if (v.equals(value.getStatus())) {
                return value;
            }
        }
        return null;
    }
}
