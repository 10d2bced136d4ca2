/*
 * Queries blacklist information from the hrpi service through HRMServiceHelper and unwraps its
 * coded reply. queryBlackListSingle wraps one parameter map under the key "single", reuses
 * queryBlackList, and pulls the matching entry back out of the returned data.
 */
package kd.hr.hom.business.application.impl.blacklist;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hom.business.application.blacklist.IBlackListService;

public class BlackListServiceImpl implements IBlackListService {

    private static final Log LOGGER = LogFactory.getLog(BlackListServiceImpl.class);

    /**
     * 单条黑名单查询Key
     */
    public static final String KEY_SINGLE = "single";

    @Override
    public Map<String, Object> queryBlackList(Map<String, Object> params) {
        Map<String, Object> resultMap = Maps.newHashMap();
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeHRMPService(
                "hrpi", "IHRPIBlackListService", "getBlacklistInfo", new Object[] {params});
            // A null reply or code "301" is logged and gives an immutable empty map. Any code
            // other than "300" gives the mutable empty resultMap, and only "300" returns the data
            // payload.
            if (result == null || "301".equals(result.get("code"))) {
                LOGGER.error("###BlackListServiceImpl.queryBlackList getBlacklistInfo return null");
                return Collections.emptyMap();
            }
            if (!"300".equals(result.get("code"))) {
                return resultMap;
            }
            return (Map<String, Object>)result.get("data");
        } catch (Exception ex) {
            // Failures of the remote call or of the cast are logged and swallowed, so callers get
            // an empty map instead of an exception.
            LOGGER.error("###BlackListServiceImpl.queryBlackList getBlackListByNameAndID error", ex);
        }
        return resultMap;
    }

    @Override
    public Map<String, Object> queryBlackListSingle(Map<String, Object> params) {
        Map<String, Object> singleMap = new HashMap<>(2);
        singleMap.put(KEY_SINGLE, params);
        Map<String, Object> resultMap = queryBlackList(singleMap);
        // An empty lookup is handed back as is; otherwise the value stored under "single" is
        // returned, which is null if the reply has no such key.
        if (!HRMapUtils.isEmpty(resultMap)) {
            return (Map<String, Object>)resultMap.get(KEY_SINGLE);
        }
        return resultMap;
    }

}
