/*
 * Declares the blacklist queries, both taking and returning loose parameter maps. getInstance asks
 * ServiceFactory for the implementation registered under this interface.
 */
package kd.hr.hom.business.application.blacklist;

import java.util.Map;

import kd.hr.hom.business.domain.service.ServiceFactory;

public interface IBlackListService {

    static IBlackListService getInstance() {
        return ServiceFactory.getService(IBlackListService.class);
    }

    Map<String, Object> queryBlackList(Map<String, Object> params);

    Map<String, Object> queryBlackListSingle(Map<String, Object> params);
}

