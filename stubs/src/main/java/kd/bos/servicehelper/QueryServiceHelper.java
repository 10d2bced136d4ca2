// Stands in for the platform class kd.bos.servicehelper.QueryServiceHelper.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Asks the data store whether an entity has objects that pass filters.
 */
public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return DataStore.count(entityName, filters) > 0;
    }
}
