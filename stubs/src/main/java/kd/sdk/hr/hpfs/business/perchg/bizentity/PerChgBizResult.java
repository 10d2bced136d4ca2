// Stands in for the platform class kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizResult.
package kd.sdk.hr.hpfs.business.perchg.bizentity;

/**
 * 人员变动结果（回调消息中的一项）
 */
public class PerChgBizResult {

    private Long billId;

    private Boolean success;

    private Long recordId;

    private Long msgSynActionId;

    private Long newPersonId;

    private Long newDepEmpId;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public Long getMsgSynActionId() {
        return msgSynActionId;
    }

    public void setMsgSynActionId(Long msgSynActionId) {
        this.msgSynActionId = msgSynActionId;
    }

    public Long getNewPersonId() {
        return newPersonId;
    }

    public void setNewPersonId(Long newPersonId) {
        this.newPersonId = newPersonId;
    }

    public Long getNewDepEmpId() {
        return newDepEmpId;
    }

    public void setNewDepEmpId(Long newDepEmpId) {
        this.newDepEmpId = newDepEmpId;
    }
}
