// Stands in for the platform class kd.sdk.hr.common.bean.PerChgBizInfoNew.
package kd.sdk.hr.common.bean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

/**
 * 新异动中一张单据的异动信息：变动操作、各实体的异动记录与人员参数，由人员档案应用填写
 */
public class PerChgBizInfoNew {

    private Long billId;

    private boolean success = true;

    private String errMsg;

    private Long chgActionId;

    private DynamicObject chgActionDy;

    private Map<String, List<ChgRecordEntryDto>> entityRecord = new HashMap<>();

    private Map<String, Object> personParams = new HashMap<>();

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Long getChgActionId() {
        return chgActionId;
    }

    public void setChgActionId(Long chgActionId) {
        this.chgActionId = chgActionId;
    }

    public DynamicObject getChgActionDy() {
        return chgActionDy;
    }

    public void setChgActionDy(DynamicObject chgActionDy) {
        this.chgActionDy = chgActionDy;
    }

    public Map<String, List<ChgRecordEntryDto>> getEntityRecord() {
        return entityRecord;
    }

    public void setEntityRecord(Map<String, List<ChgRecordEntryDto>> entityRecord) {
        this.entityRecord = entityRecord;
    }

    public Map<String, Object> getPersonParams() {
        return personParams;
    }

    public void setPersonParams(Map<String, Object> personParams) {
        this.personParams = personParams;
    }
}
