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

    public boolean isSuccess() {
        return success;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public Long getChgActionId() {
        return chgActionId;
    }

    public DynamicObject getChgActionDy() {
        return chgActionDy;
    }

    public Map<String, List<ChgRecordEntryDto>> getEntityRecord() {
        return entityRecord;
    }

    public Map<String, Object> getPersonParams() {
        return personParams;
    }
}
