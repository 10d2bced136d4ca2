/*
 * Fetches the business value stored for a key by calling the hpfs service
 * IHPFSDevParamConfigService and casting its reply to String.
 */
package kd.hr.hom.business.application.impl.hpfs;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hom.business.application.hpfs.IDevParamConfigExternalService;

public class DevParamConfigExternalServiceImpl implements IDevParamConfigExternalService {
    @Override
    public String getValueByKey(String key){
        return (String)HRMServiceHelper.invokeHRService("hpfs",
                "IHPFSDevParamConfigService",
                "queryBusinessValueByBusinessKey",
                new Object[]{key});
    }
}
