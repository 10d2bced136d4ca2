/*
 * Declares a single domain operation that marks onboarding bills matching a QFilter as overdue
 * check-in. The implementation is reached through ServiceFactory.
 */
package kd.hr.hom.business.domain.service.checkin;

import kd.bos.orm.query.QFilter;
import kd.hr.hom.business.domain.service.ServiceFactory;

/**
 * 报到领域服务
 */
public interface IOnbrdCheckinDomainService {

    static IOnbrdCheckinDomainService getInstance() {
        return ServiceFactory.getService(IOnbrdCheckinDomainService.class);
    }

    /**
     * 将满足条件的入职单置为逾期未报到
     */
    void overdueCheckin(QFilter filter);
}
