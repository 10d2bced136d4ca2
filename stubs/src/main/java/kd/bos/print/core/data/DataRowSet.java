// Stands in for the platform class kd.bos.print.core.data.DataRowSet.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of print data: field key to field value.
 */
public class DataRowSet {

    private final Map<String, Object> fields = new LinkedHashMap<>();

    public void put(String key, Object field) {
        fields.put(key, field);
    }

    public Object getField(String key) {
        return fields.get(key);
    }
}
