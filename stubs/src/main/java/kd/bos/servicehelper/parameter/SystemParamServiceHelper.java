// Stands in for the platform class kd.bos.servicehelper.parameter.SystemParamServiceHelper.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 应用参数，取自实体 bos_appparameter：appid（应用 id）、org（组织 id，0 表示对所有组织生效）、
 * paramkey、paramvalue。组织自己的参数优先于 org 为 0 的参数。
 */
public class SystemParamServiceHelper {

    public static final String ENTITY = "bos_appparameter";

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        Map<String, Object> result = new HashMap<>();
        Long orgId = appParam.getOrgId();
        DynamicObject[] params = new HRBaseServiceHelper(ENTITY).query("appid,org,paramkey,paramvalue",
            new QFilter[]{new QFilter("appid", "=", appParam.getAppId())});
        for (DynamicObject param : params) {
            if (param.getLong("org") == 0L) {
                result.putIfAbsent(param.getString("paramkey"), param.get("paramvalue"));
            }
        }
        for (DynamicObject param : params) {
            if (orgId != null && orgId != 0L && param.getLong("org") == orgId) {
                result.put(param.getString("paramkey"), param.get("paramvalue"));
            }
        }
        return result;
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String paramKey) {
        return loadAppParameterFromCache(appParam).get(paramKey);
    }
}
