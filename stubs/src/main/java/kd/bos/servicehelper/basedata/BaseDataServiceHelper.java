// Stands in for the platform class kd.bos.servicehelper.basedata.BaseDataServiceHelper.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Base data by organisation. The stand-in shares all base data with every organisation,
 * so the organisation filter lets every object pass.
 */
public class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("id", "is not null", null);
    }

    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeSub) {
        return new QFilter("id", "is not null", null);
    }

    public static DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter,
            String selectFields) {
        return DataStore.query(entityName, selectFields, new QFilter[] {filter}, null, -1);
    }
}
