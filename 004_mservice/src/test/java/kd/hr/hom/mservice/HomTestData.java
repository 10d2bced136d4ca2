package kd.hr.hom.mservice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data of the micro-service tests: objects saved to the host's store, dates. */
public final class HomTestData {

    private HomTestData() {
    }

    /** A new object of the entity, from pairs of field and value. */
    public static DynamicObject newObject(String entity, Object... fieldValues) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments come in field, value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // on the last field.
        for (int i = 0; i < fieldValues.length; i += 2) {
            data.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return data;
    }

    public static DynamicObject save(DynamicObject data) {
        // The same object is returned, so callers can read the id the save assigned.
        SaveServiceHelper.save(new DynamicObject[] {data});
        return data;
    }

    public static DynamicObject save(String entity, Object... fieldValues) {
        return save(newObject(entity, fieldValues));
    }

    /** The day (yyyy-MM-dd) or the time (yyyy-MM-dd HH:mm:ss). */
    public static Date date(String text) {
        try {
            // A day is exactly 10 characters ("2025-09-01"). Anything longer is parsed as a time
            // in the default time zone.
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
