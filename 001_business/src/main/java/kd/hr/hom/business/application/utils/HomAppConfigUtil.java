/*
 * Reads parameters of the app named by a fixed app id string, for a given org, through the
 * platform's cached parameter service, either one key at a time or all keys at once.
 */
package kd.hr.hom.business.application.utils;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 入转调离-参数设置 读取配置项
 **/
public class HomAppConfigUtil {

    private static final Log LOGGER = LogFactory.getLog(HomAppConfigUtil.class);

    /**
     * Both getHomAppParam overloads pin the same app id, so callers supply only the key and, here,
     * the org.
     */
    public static Object getHomAppParam(String paramKey, Long orgId) {
        return getAppParam("1WXB5G9/BL46", orgId, paramKey);
    }

    /**
     * Takes the org from the current request context instead of an argument, and logs it before
     * the lookup.
     */
    public static Object getHomAppParam(String paramKey) {
        LOGGER.info("HomAppConfigUtil_getHomAppParam:{}",RequestContext.get().getOrgId());

        return getAppParam("1WXB5G9/BL46", RequestContext.get().getOrgId(), paramKey);
    }

    public static Object getAppParam(String appId, Long orgId, String paramKey) {
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(orgId);
        return SystemParamServiceHelper.loadAppParameterFromCache(apm,paramKey);
    }

    /**
     * Returns every parameter of the app for the org as one map, read through the same cache.
     */
    public static Map<String, Object> getAllAppParam(String appId, Long orgId) {
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(orgId);
        return SystemParamServiceHelper.loadAppParameterFromCache(apm);
    }
}
