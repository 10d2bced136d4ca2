/*
 * Mutable, serializable bean holding the values sent back to recruitment about one onboarding: the
 * application file id, termination type, reason and remarks, and the offer identified by both
 * number and id. The ids are boxed Longs, so an id that was never set is null rather than 0.
 * Nothing here checks that the termination fields are filled together.
 */
package kd.hr.hom.common.entity.tsc;

import java.io.Serializable;

/**
 * 入职结果回传招聘（tsc）的内容
 */
public class OnbrdRespVal implements Serializable {

    private static final long serialVersionUID = -2716380128839115642L;

    /** 应聘档案id */
    private Long appFileId;

    /** 终止类型id */
    private Long breakupTypeId;

    /** 终止原因id */
    private Long breakupReasonId;

    /** 终止说明 */
    private String breakupRemarks;

    /** Offer 编号 */
    private String offerNumber;

    /** Offer id */
    private Long onbrdOfferId;

    public Long getAppFileId() {
        return appFileId;
    }

    public void setAppFileId(Long appFileId) {
        this.appFileId = appFileId;
    }

    public Long getBreakupTypeId() {
        return breakupTypeId;
    }

    public void setBreakupTypeId(Long breakupTypeId) {
        this.breakupTypeId = breakupTypeId;
    }

    public Long getBreakupReasonId() {
        return breakupReasonId;
    }

    public void setBreakupReasonId(Long breakupReasonId) {
        this.breakupReasonId = breakupReasonId;
    }

    public String getBreakupRemarks() {
        return breakupRemarks;
    }

    public void setBreakupRemarks(String breakupRemarks) {
        this.breakupRemarks = breakupRemarks;
    }

    public String getOfferNumber() {
        return offerNumber;
    }

    public void setOfferNumber(String offerNumber) {
        this.offerNumber = offerNumber;
    }

    public Long getOnbrdOfferId() {
        return onbrdOfferId;
    }

    public void setOnbrdOfferId(Long onbrdOfferId) {
        this.onbrdOfferId = onbrdOfferId;
    }
}
