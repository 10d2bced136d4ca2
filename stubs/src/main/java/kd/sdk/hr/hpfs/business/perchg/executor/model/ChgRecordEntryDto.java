// Stands in for the platform class kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto.
package kd.sdk.hr.hpfs.business.perchg.executor.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 异动记录中一个实体的一行数据及其变化方式
 */
public class ChgRecordEntryDto {

    private final String chgMode;

    private final DynamicObject dataDy;

    public ChgRecordEntryDto(String chgMode, DynamicObject dataDy) {
        this.chgMode = chgMode;
        this.dataDy = dataDy;
    }

    public String getChgMode() {
        return chgMode;
    }

    public DynamicObject getDataDy() {
        return dataDy;
    }
}
