// Stands in for the platform class kd.hr.hbp.business.servicehelper.HRBaseServiceHelper.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Reads and writes the data objects of one entity in the data store. The query and load methods
 * give whole data objects (with entries and base data).
 */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** A new, unsaved data object of the entity. */
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** A new, empty collection of rows of the object's entry (set it on the object to keep it). */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject dataEntity, String entryName) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryName);
        return new DynamicObjectCollection(rows.getDynamicObjectType(), dataEntity);
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return first(DataStore.load(entityName, filters, null, 1));
    }

    public DynamicObject[] query(QFilter[] filters) {
        return DataStore.load(entityName, filters, null, -1);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return DataStore.load(entityName, filters, null, -1);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.load(entityName, filters, orderBy, -1);
    }

    public DynamicObject loadSingle(Object pk) {
        return DataStore.loadOne(entityName, pk);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return first(DataStore.load(entityName, new QFilter[] {filter}, null, 1));
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return first(DataStore.load(entityName, filters, null, 1));
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return DataStore.load(entityName, filters, null, -1);
    }

    public boolean isExists(QFilter filter) {
        return DataStore.count(entityName, new QFilter[] {filter}) > 0;
    }

    public int count(String entityName, QFilter[] filters) {
        return DataStore.count(entityName, filters);
    }

    /** Saves the object (a new one gets its id) and returns it. */
    public Object saveOne(DynamicObject dataEntity) {
        DataStore.save(new DynamicObject[] {dataEntity});
        return dataEntity;
    }

    public Object[] save(DynamicObject[] dataEntities) {
        return DataStore.save(dataEntities);
    }

    public void updateDataOne(DynamicObject dataEntity) {
        DataStore.save(new DynamicObject[] {dataEntity});
    }

    public void updateDatas(DynamicObject[] dataEntities) {
        DataStore.save(dataEntities);
    }

    public void deleteByFilter(QFilter[] filters) {
        DataStore.delete(entityName, filters);
    }

    private static DynamicObject first(DynamicObject[] objects) {
        return objects.length == 0 ? null : objects[0];
    }
}
