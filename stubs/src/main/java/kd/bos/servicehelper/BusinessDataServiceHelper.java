// Stands in for the platform class kd.bos.servicehelper.BusinessDataServiceHelper.
package kd.bos.servicehelper;


import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Loads whole data objects (with entries and base data) from the data store.
 */
public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** A new, unsaved data object of the entity. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.loadOne(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return DataStore.loadOne(entityName, pk);
    }

    /**
     * Here and in the loads below, selectProperties is ignored and whole objects come back,
     * whereas the platform loads only the listed properties.
     */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = DataStore.load(entityName, filters, null, 1);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.load(entityName, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return DataStore.load(entityName, filters, orderBy, -1);
    }
}
