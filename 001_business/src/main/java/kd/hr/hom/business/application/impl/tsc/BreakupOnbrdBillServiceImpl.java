/*
 * Reloads the given onboarding bills by id and passes the loaded bills to the breakup domain
 * service, which sends the termination message.
 */
package kd.hr.hom.business.application.impl.tsc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hom.business.application.tsc.IBreakupOnbrdBillService;
import kd.hr.hom.business.domain.repository.OnbrdBillRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.tsc.IBreakupOnbrdBillDomainService;

/**
 * 招聘转入职：终止入职服务，把终止结果发回招聘（仅招聘来源的入职单）
 */
public class BreakupOnbrdBillServiceImpl implements IBreakupOnbrdBillService {

    /**
     * 按id重新读取完整的入职单（来源、候选人应聘档案、终止类型与原因等）后发送
     */
    @Override
    public void sendBreakupOnbrdMsg(List<DynamicObject> onbrdBills) {
        if (onbrdBills == null || onbrdBills.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>(onbrdBills.size());
        for (DynamicObject onbrdBill : onbrdBills) {
            ids.add(onbrdBill.getLong("id"));
        }
        // Bills are matched with an id "in" filter, so an id listed twice yields one loaded bill,
        // and an id with no matching bill yields none.
        DynamicObject[] breakupBills =
            OnbrdBillRepository.findOnbrdBills("", new QFilter[] {new QFilter("id", "in", ids)});
        // The loaded array is passed on as a new ArrayList, separate from the caller's list.
        ServiceFactory.getService(IBreakupOnbrdBillDomainService.class)
            .sendBreakupOnbrdMsg(new ArrayList<>(Arrays.asList(breakupBills)));
    }
}
