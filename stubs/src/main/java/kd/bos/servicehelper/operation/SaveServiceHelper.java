// Stands in for the platform class kd.bos.servicehelper.operation.SaveServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Saves data objects to the data store (new ones get ids).
 */
public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Saves the objects and returns them, with their ids. */
    public static Object[] save(DynamicObject[] dataEntities) {
        return DataStore.save(dataEntities);
    }
}
