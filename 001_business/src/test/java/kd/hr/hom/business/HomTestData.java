package kd.hr.hom.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Test data of the service tests: objects saved to the host's store, the messages the host's queue recorded. */
public final class HomTestData {

    private HomTestData() {
    }

    /** A new object of the entity, from pairs of field and value. */
    public static DynamicObject newObject(String entity, Object... fieldValues) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        // fieldValues must come in field/value pairs. An odd length throws
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            data.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return data;
    }

    /**
     * Returns the same instance that was passed in.
     */
    public static DynamicObject save(DynamicObject data) {
        SaveServiceHelper.save(new DynamicObject[] {data});
        return data;
    }

    public static DynamicObject save(String entity, Object... fieldValues) {
        return save(newObject(entity, fieldValues));
    }

    /** The messages published on the queue (the host's records of them). */
    public static DynamicObject[] messages(String queue) {
        // Filtered by queue name only, in no set order.
        return new HRBaseServiceHelper("bos_mq_record").loadDynamicObjectArray(
            new QFilter[] {new QFilter("queue", "=", queue)});
    }
}
