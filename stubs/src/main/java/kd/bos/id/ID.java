// Stands in for the platform class kd.bos.id.ID.
package kd.bos.id;

import kd.bos.dataentity.entity.DataStore;

/**
 * New ids, from the data store's counter.
 */
public class ID {

    private ID() {
    }

    public static long genLongId() {
        return DataStore.newId();
    }
}
