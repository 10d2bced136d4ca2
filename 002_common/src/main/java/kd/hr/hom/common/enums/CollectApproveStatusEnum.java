/*
 * Enumerates the five information-review states. Each holds a stored status code, a localized
 * description, a page id and a status number. Several states share a status number: PASS and REMIT
 * both use "2", and REJECT and FAIL both use "3". So a status number alone cannot be mapped back
 * to one state, and valueByStatus takes the unique status code instead.
 */
package kd.hr.hom.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 信息审核状态（采集单 approvestatus）
 */
public enum CollectApproveStatusEnum {

    /** 待审核 */
    APPROVING("10", "待审核", "CollectApproveStatusEnum_0", "hom_collectapproveing", "4"),

    /** 审核通过 */
    PASS("20", "审核通过", "CollectApproveStatusEnum_1", "hom_collectapprovepass", "2"),

    /** 驳回修改 */
    REJECT("30", "驳回修改", "CollectApproveStatusEnum_2", "hom_collectapprovereject", "3"),

    /** 审核不通过 */
    FAIL("40", "审核不通过", "CollectApproveStatusEnum_3", "hom_collectapprovefail", "3"),

    /** 免审 */
    REMIT("50", "免审", "CollectApproveStatusEnum_4", "hom_collectapproveremit", "2");

    private final String status;

    private final String desc;

    private final String descKey;

    private final String pageId;

    private final String statusNumber;

    CollectApproveStatusEnum(String status, String desc, String descKey, String pageId, String statusNumber) {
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

    /**
     * Checks each constant in turn; for example "50" gives REMIT. An unknown code returns null,
     * and a null argument throws NullPointerException because equals is called on the argument.
     */
    public static CollectApproveStatusEnum valueByStatus(String v) {
        for (CollectApproveStatusEnum value : values()) {
            if (v.equals(value.getStatus())) {
                return value;
            }
        }
        return null;
    }
}
