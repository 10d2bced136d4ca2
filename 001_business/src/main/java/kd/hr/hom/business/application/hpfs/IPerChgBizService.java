/*
 * Declares person-change operations: reading change records, grouped under Long keys, from a
 * parameter map, and making onboarding changes take effect for a list of onboarding bills.
 */
package kd.hr.hom.business.application.hpfs;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hom.business.domain.service.ServiceFactory;

public interface IPerChgBizService {

    static IPerChgBizService getInstance() {
        return ServiceFactory.getService(IPerChgBizService.class);
    }

    Map<Long, List<Map<String, Object>>> getChgRecord(Map<String, Object> param);

    /**
     * 新员入职后，生效入职异动/单据
     */
    void executeNewPersonChangeEffect(List<DynamicObject> onbrdBillInfoList);
}

