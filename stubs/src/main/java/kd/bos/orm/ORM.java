// Stands in for the platform class kd.bos.orm.ORM.
package kd.bos.orm;

import kd.bos.dataentity.entity.DataStore;

/**
 * Access to the data store's id counter.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return DataStore.newId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }
}
