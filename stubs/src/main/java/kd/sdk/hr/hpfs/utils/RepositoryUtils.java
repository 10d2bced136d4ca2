// Stands in for the platform class kd.sdk.hr.hpfs.utils.RepositoryUtils.
package kd.sdk.hr.hpfs.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 按实体查询数据
 */
public class RepositoryUtils {

    public static DynamicObject[] queryDynamicObjects(String entityNumber, String selectFields, QFilter[] filters) {
        return new HRBaseServiceHelper(entityNumber).query(selectFields, filters);
    }

    public static DynamicObject queryDynamicObject(String entityNumber, String selectFields, QFilter[] filters) {
        DynamicObject[] result = queryDynamicObjects(entityNumber, selectFields, filters);
        return result == null || result.length == 0 ? null : result[0];
    }
}
