/*
 * Service contract for sending notices about onboarding bills that have been terminated. Callers
 * get the implementation through getInstance, which asks ServiceFactory for this interface type.
 */
package kd.hr.hom.business.application.tsc;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hom.business.domain.service.ServiceFactory;

/**
 * 招聘转入职：终止入职服务
 */
public interface IBreakupOnbrdBillService {

    static IBreakupOnbrdBillService getInstance() {
        return ServiceFactory.getService(IBreakupOnbrdBillService.class);
    }

    /**
     * 发送终止入职消息
     *
     * @param onbrdBills 已终止的入职单
     */
    void sendBreakupOnbrdMsg(List<DynamicObject> onbrdBills);
}
