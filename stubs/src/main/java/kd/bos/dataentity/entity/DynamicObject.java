// Stands in for the platform class kd.bos.dataentity.entity.DynamicObject.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A data object: a bag of property values with a type. Any property may be set; a declared property
 * of the type starts with the value its kind gives, and its name is not case-sensitive. "a.b" reads
 * through the referenced object in "a"; "a_id" is the id of the base data in "a". The primary key is "id".
 * Two data objects of one entity with one id are equal; one without an id equals only itself.
 */
public class DynamicObject extends DataEntityBase {

    private static final long serialVersionUID = 1L;

    private static final String PK = "id";
    private static final String ID_SUFFIX = "_id";

    private final DynamicObjectType type;
    final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType() : type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (pk != null) {
            set(PK, pk);
        }
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The object that owns this entry row, or null. */
    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    @Override
    public Object getPkValue() {
        return get(PK);
    }

    private DynamicProperty declared(String name) {
        IDataEntityProperty property = type.getProperties().get(name);
        return property instanceof DynamicProperty ? (DynamicProperty) property : null;
    }

    public boolean containsProperty(String name) {
        return declared(name) != null || values.containsKey(name);
    }

    public Object get(String name) {
        DynamicProperty property = declared(name);
        String key = property == null ? name : property.getName();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        if (property != null) {
            Object value = property.createValue(this);
            values.put(key, value);
            return value;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return head instanceof Number && PK.equals(rest) ? head : null;
        }
        String base = baseOfId(name);
        if (base != null && (values.containsKey(base) || declared(base) != null)) {
            Object value = get(base);
            if (value instanceof DynamicObject) {
                return ((DynamicObject) value).getPkValue();
            }
            return value instanceof Number ? value : Long.valueOf(0L);
        }
        // An undeclared name with no stored value gives null in this stub, whereas the platform's
        // DynamicObject throws when its type has no property of that name.
        return null;
    }

    public void set(String name, Object value) {
        DynamicProperty property = declared(name);
        if (property != null) {
            values.put(property.getName(), property.convertValue(this, value));
            return;
        }
        if (!values.containsKey(name)) {
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object head = get(name.substring(0, dot));
                if (head instanceof DynamicObject) {
                    ((DynamicObject) head).set(name.substring(dot + 1), value);
                    return;
                }
            }
            String base = baseOfId(name);
            if (base != null) {
                DynamicProperty baseProperty = declared(base);
                if (baseProperty != null && !(baseProperty instanceof DynamicCollectionProperty)) {
                    values.put(base, baseProperty.convertValue(this, value));
                    return;
                }
                Object old = values.get(base);
                if (old instanceof DynamicObject) {
                    String entity = ((DynamicObject) old).getDataEntityType().getName();
                    values.put(base, DataStore.reference(entity, value));
                    return;
                }
            }
        }
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getParent() == null) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                row.setParent(this);
            }
        }
        // This stub stores a value under any undeclared name, whereas the platform's DynamicObject
        // rejects a property that its type does not declare.
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value != null) {
            String text = value.toString().trim();
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        return false;
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The base data in the property at that index of the type. */
    public DynamicObject getDynamicObject(int index) {
        return getDynamicObject(type.getProperties().get(index).getName());
    }

    /** The rows of the entry; an undeclared entry starts empty. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        if (value == null && name.indexOf('.') < 0) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
            values.put(name, rows);
            return rows;
        }
        return null;
    }

    /** The multi-language text; a plain text value becomes one in the current language. */
    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        OrmLocaleValue text = new OrmLocaleValue();
        if (value != null) {
            text.setLocaleValue(value.toString());
        }
        if (name.indexOf('.') < 0) {
            values.put(name, text);
        }
        return text;
    }

    private static String baseOfId(String name) {
        return name.length() > ID_SUFFIX.length() && name.endsWith(ID_SUFFIX)
            ? name.substring(0, name.length() - ID_SUFFIX.length()) : null;
    }

    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DynamicObject)) {
            return false;
        }
        DynamicObject that = (DynamicObject) other;
        Object key = key(getPkValue());
        return key != null && key.equals(key(that.getPkValue()))
            && Objects.equals(type.getName(), that.type.getName());
    }

    @Override
    public int hashCode() {
        Object key = key(getPkValue());
        return key == null ? System.identityHashCode(this) : key.hashCode();
    }

    /** The id as a comparable key (numbers, also as digits, as Long); null for no id (null, 0 or ""). */
    private static Object key(Object pk) {
        Object key = pk instanceof String && ((String) pk).matches("-?\\d{1,18}") ? Long.valueOf((String) pk)
            : pk instanceof Number ? Long.valueOf(((Number) pk).longValue()) : pk;
        return key == null || Long.valueOf(0L).equals(key) || "".equals(key) ? null : key;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(String.valueOf(type.getName())).append('{');
        String separator = "";
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            text.append(separator).append(entry.getKey()).append('=');
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                text.append(ref.getDataEntityType().getName()).append('#').append(ref.getPkValue());
            } else if (value instanceof DynamicObjectCollection) {
                text.append('[').append(((DynamicObjectCollection) value).size()).append(" rows]");
            } else {
                text.append(value);
            }
            separator = ", ";
        }
        return text.append('}').toString();
    }
}
