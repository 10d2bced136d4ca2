// Stands in for the platform class kd.bos.servicehelper.operation.DeleteServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Deletes data objects from the data store.
 */
public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Deletes the entity's objects that pass the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }
}
