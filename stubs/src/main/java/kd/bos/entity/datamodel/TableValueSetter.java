// Stands in for the platform class kd.bos.entity.datamodel.TableValueSetter.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Values of several entry rows, by field, for batchCreateNewEntryRow.
 */
public class TableValueSetter {

    private final Map<String, List<Object>> fields = new LinkedHashMap<>();
    private int count;

    public TableValueSetter(String... fieldNames) {
        for (String fieldName : fieldNames) {
            addField(fieldName);
        }
    }

    /** Adds a field with the values of rows 0, 1, ... */
    public void addField(String fieldName, Object... values) {
        List<Object> list = fields.computeIfAbsent(fieldName, k -> new ArrayList<>());
        Collections.addAll(list, values);
        count = Math.max(count, list.size());
    }

    /** Adds a row whose values follow the order the fields were added in. */
    public void addRow(Object... values) {
        int col = 0;
        for (List<Object> list : fields.values()) {
            while (list.size() < count) {
                list.add(null);
            }
            list.add(col < values.length ? values[col] : null);
            col++;
        }
        count++;
    }

    public void set(String fieldName, Object value, int rowIndex) {
        List<Object> list = fields.computeIfAbsent(fieldName, k -> new ArrayList<>());
        while (list.size() <= rowIndex) {
            list.add(null);
        }
        list.set(rowIndex, value);
        count = Math.max(count, rowIndex + 1);
    }

    public int getCount() {
        return count;
    }

    public List<String> getFieldNames() {
        return new ArrayList<>(fields.keySet());
    }

    public Object get(String fieldName, int rowIndex) {
        List<Object> list = fields.get(fieldName);
        return list == null || rowIndex >= list.size() ? null : list.get(rowIndex);
    }
}
