/*
 * Declares a lookup of a development parameter's string value by its key, resolved through
 * ServiceFactory.
 */
package kd.hr.hom.business.application.hpfs;

import kd.hr.hom.business.domain.service.ServiceFactory;

public interface IDevParamConfigExternalService {

    static IDevParamConfigExternalService getInstance() {
        return ServiceFactory.getService(IDevParamConfigExternalService.class);
    }

    String getValueByKey(String key);
}

