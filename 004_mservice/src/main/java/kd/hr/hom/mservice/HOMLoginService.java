/*
 * Checks that a user id and phone number belong together, trying a plugin implementation of
 * IHOMLoginService first and falling back to the mobile common service when the plugin path does
 * not yield true.
 */
package kd.hr.hom.mservice;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.ext.hr.web.api.IHrBizLoginService;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hom.business.application.mobile.IMobCommonAppService;
import kd.sdk.hr.hom.service.IHOMLoginService;

public class HOMLoginService implements IHrBizLoginService {
    @Override
    public boolean checkUserIdAndPhone(String userId, String phone) {
        HRPluginProxy<IHOMLoginService> integrationProxies = HRPlugInProxyFactory.create(null,
                IHOMLoginService.class, IHOMLoginService.class.getName(), null);
        // Starts false so that, if the lambda never runs or returns false, the decision passes to
        // the fallback check.
        AtomicBoolean result = new AtomicBoolean(false);
        integrationProxies.callReplace(t -> {
            result.set(t.checkUserIdAndPhone(userId, phone));
            return null;
        });
        // The || short-circuits, so the mobile service is consulted only when the plugin result is
        // false.
        return result.get() || IMobCommonAppService.getInstance().checkUserIdAndPhone(userId, phone);
    }
}
