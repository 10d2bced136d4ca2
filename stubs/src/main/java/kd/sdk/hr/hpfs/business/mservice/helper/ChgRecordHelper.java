// Stands in for the platform class kd.sdk.hr.hpfs.business.mservice.helper.ChgRecordHelper.
package kd.sdk.hr.hpfs.business.mservice.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

/**
 * 异动记录辅助：把新建的实体数据登记到异动信息中
 */
public class ChgRecordHelper {

    /**
     * 以“新增”方式登记一行实体数据
     */
    public static void addChgIdRecord(String entityNumber, PerChgBizInfoNew perChgBizInfoNew, long dataId,
                                      String flowType, DynamicObject dataDy) {
        List<ChgRecordEntryDto> records = perChgBizInfoNew.getEntityRecord().get(entityNumber);
        if (records == null) {
            records = new ArrayList<>();
            perChgBizInfoNew.getEntityRecord().put(entityNumber, records);
        }
        records.add(new ChgRecordEntryDto(ChgModeEnum.ADD_NEW.getChgMode(), dataDy));
    }
}
