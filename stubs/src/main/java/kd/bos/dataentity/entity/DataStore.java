// Host stand-in: the in-memory data store behind ORM, the service helpers, HRBaseServiceHelper and HRDBUtil.
package kd.bos.dataentity.entity;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/**
 * All data of the run, one table per entity table (the entity's alias, by default "t_" + number).
 * Objects are copied in on save and out on load, so a caller's object changes the store only when
 * saved. Entry rows live inside their object. A base-data reference is kept as the referenced
 * object and read fresh from its table when the table has it. Dates are kept and given as
 * java.sql.Timestamp, as the database gives them.
 * <p>
 * Ids: a new object or entry row (id null or 0) gets the next number of one counter that starts at
 * 5000000000000000000, above the ids written in the app's code.
 */
public final class DataStore {

    private static final long FIRST_ID = 5_000_000_000_000_000_000L;
    private static final AtomicLong NEXT_ID = new AtomicLong(FIRST_ID);
    private static final String PK = "id";
    private static final String BASEDATA = "fbasedataid";
    private static final ErrorCode WRONG_FILTER = new ErrorCode("DataStore", "unsupported filter: %s");
    private static final Pattern AS = Pattern.compile("(?i)^(.+?)\\s+as\\s+(\\S+)$");

    private static Map<String, Map<Object, DynamicObject>> tables = new HashMap<>();

    private DataStore() {
    }

    /** The next id. */
    public static long newId() {
        return NEXT_ID.getAndIncrement();
    }

    /** The table of the entity. */
    public static String tableOf(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getAlias();
    }

    /** Saves the objects (new ones and their new rows get ids) and returns them. */
    public static synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            if (object == null) {
                continue;
            }
            giveIds(object);
            String entity = object.getDataEntityType().getName();
            DynamicObject stored = copy(object, object.getDataEntityType(), new IdentityHashMap<>());
            MainEntityType saved = EntityMetadataCache.getDataEntityType(entity);
            if (saved.getProperties().size() > 1) {
                // an entity with a field list keeps only the entries it declares, as the platform saves its own tables
                stored.values.entrySet().removeIf(value -> value.getValue() != null
                    && value.getValue().getClass() == DynamicObjectCollection.class
                    && saved.getProperty(value.getKey()) == null);
            }
            table(tableOf(entity)).put(key(object.getPkValue()), stored);
        }
        return objects;
    }

    /** Copies of the objects that pass the filters, typed as the entity, ordered ("a desc, b"), at most top (top < 0: all). */
    public static synchronized DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int top) {
        List<Row> rows = select(entity, filters, orderBy, top, Collections.<String>emptyList());
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject[] result = new DynamicObject[rows.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = resolve(copy(rows.get(i).object, type, new IdentityHashMap<>()), 3);
        }
        return result;
    }

    /** The copy of the object with that primary key, or null. */
    public static synchronized DynamicObject loadOne(String entity, Object pk) {
        DynamicObject stored = table(tableOf(entity)).get(key(pk));
        return stored == null ? null
            : resolve(copy(stored, EntityMetadataCache.getDataEntityType(entity), new IdentityHashMap<>()), 3);
    }

    /**
     * Flat rows of the selected fields ("a, b.c, d as x"; a row per entry row when a field is in an
     * entry); base data gives its id, multi-language text its text. "" or "*" selects the object's
     * own values.
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields,
            QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = parseSelect(selectFields);
        List<String> paths = new ArrayList<>();
        for (String[] field : fields) {
            paths.add(field[0]);
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Row row : select(entity, filters, orderBy, top, paths)) {
            DynamicObject flat = new DynamicObject(rowType);
            if (fields.isEmpty()) {
                for (Map.Entry<String, Object> value : row.object.values.entrySet()) {
                    if (!(value.getValue() instanceof DynamicObjectCollection)) {
                        flat.values.put(value.getKey(), plain(fresh(value.getValue())));
                    }
                }
            } else {
                for (String[] field : fields) {
                    flat.values.put(field[1], plain(walk(row.object, field[0], row.pins).get(0)));
                }
            }
            result.add(flat);
        }
        return result;
    }

    /** Deletes the objects that pass the filters; returns how many. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> table = table(tableOf(entity));
        int count = 0;
        for (Row row : select(entity, filters, null, -1, Collections.<String>emptyList())) {
            if (table.remove(key(row.object.getPkValue())) != null) {
                count++;
            }
        }
        return count;
    }

    /** How many objects pass the filters. */
    public static synchronized int count(String entity, QFilter[] filters) {
        return select(entity, filters, null, -1, Collections.<String>emptyList()).size();
    }

    /**
     * The base data object of the entity with that id: a copy of the stored one, else a new object
     * holding only the id; null for no id (null, 0 or "").
     */
    public static synchronized DynamicObject reference(String entity, Object id) {
        Object pk = id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id;
        Object key = key(pk);
        if (key == null || Long.valueOf(0L).equals(key) || "".equals(key)) {
            return null;
        }
        if (entity == null || entity.isEmpty()) {
            DynamicObject plain = new DynamicObject(new DynamicObjectType());
            plain.values.put(PK, key);
            return plain;
        }
        DynamicObject stored = loadOne(entity, key);
        return stored != null ? stored : new DynamicObject(EntityMetadataCache.getDataEntityType(entity), key);
    }

    /** A copy of all tables, for a transaction to roll back to. */
    public static synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> table : tables.entrySet()) {
            copy.put(table.getKey(), new LinkedHashMap<>(table.getValue()));
        }
        return copy;
    }

    /** Puts back the tables of a snapshot. */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, Map<Object, DynamicObject>>) snapshot;
    }

    /** Whether the object passes the filter, reading entries as any-row. */
    public static boolean matches(DynamicObject object, QFilter filter) {
        return matches(object, filter, Collections.<String, DynamicObject>emptyMap());
    }

    // ---- selection

    /** An object with the entry rows pinned for this result row. */
    private static final class Row {
        final DynamicObject object;
        final Map<String, DynamicObject> pins;

        Row(DynamicObject object, Map<String, DynamicObject> pins) {
            this.object = object;
            this.pins = pins;
        }
    }

    private static List<Row> select(String entity, QFilter[] filters, String orderBy, int top, List<String> paths) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject object : table(tableOf(entity)).values()) {
            List<Map<String, DynamicObject>> pinSets = new ArrayList<>();
            expand(object, entryPrefixes(object, paths), 0, new HashMap<String, DynamicObject>(), pinSets);
            for (Map<String, DynamicObject> pins : pinSets) {
                if (matchesAll(object, filters, pins)) {
                    rows.add(new Row(object, pins));
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(order(orderBy));
        }
        return top >= 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    private static boolean matchesAll(DynamicObject object, QFilter[] filters, Map<String, DynamicObject> pins) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !matches(object, filter, pins)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The entries that the selected paths go into (one level), in order. */
    private static List<String> entryPrefixes(DynamicObject object, List<String> paths) {
        List<String> prefixes = new ArrayList<>();
        for (String path : paths) {
            Object current = object;
            StringBuilder prefix = new StringBuilder();
            for (String segment : path.split("\\.")) {
                if (!(current instanceof DynamicObject)) {
                    break;
                }
                prefix.append(prefix.length() == 0 ? "" : ".").append(segment);
                current = fresh(((DynamicObject) current).get(segment));
                if (current instanceof DynamicObjectCollection) {
                    if (!prefixes.contains(prefix.toString())) {
                        prefixes.add(prefix.toString());
                    }
                    break;
                }
            }
        }
        return prefixes;
    }

    /** One pin set per combination of rows of the entries (an empty entry gives one empty row). */
    private static void expand(DynamicObject object, List<String> prefixes, int index, Map<String, DynamicObject> pins,
            List<Map<String, DynamicObject>> out) {
        if (index == prefixes.size()) {
            out.add(new HashMap<>(pins));
            return;
        }
        String prefix = prefixes.get(index);
        Object rows = valueAt(object, prefix);
        if (rows instanceof DynamicObjectCollection && !((DynamicObjectCollection) rows).isEmpty()) {
            for (DynamicObject row : (DynamicObjectCollection) rows) {
                pins.put(prefix, row);
                expand(object, prefixes, index + 1, pins, out);
            }
        } else {
            pins.put(prefix, null);
            expand(object, prefixes, index + 1, pins, out);
        }
        pins.remove(prefix);
    }

    /** The value at a path that goes through base data only (read fresh). */
    private static Object valueAt(DynamicObject object, String path) {
        Object current = object;
        for (String segment : path.split("\\.")) {
            current = current instanceof DynamicObject ? fresh(((DynamicObject) current).get(segment)) : null;
        }
        return current;
    }

    /** The values at the path: entries give all their rows unless pinned; never empty. */
    private static List<Object> walk(DynamicObject object, String path, Map<String, DynamicObject> pins) {
        List<Object> current = Collections.<Object>singletonList(object);
        StringBuilder prefix = new StringBuilder();
        for (String segment : path.trim().split("\\.")) {
            prefix.append(prefix.length() == 0 ? "" : ".").append(segment);
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                // a reference kept as its id answers ".id" with itself, as DynamicObject.get does
                Object value = item instanceof DynamicObject ? ((DynamicObject) item).get(segment)
                    : item instanceof Number && PK.equals(segment) ? item : null;
                String entry = value == null && prefix.indexOf(".") < 0 && item instanceof DynamicObject
                    ? entryOf((DynamicObject) item, segment) : null;
                if (entry != null) {
                    // a field of an entry named without its entry, as the platform's ORM allows
                    List<DynamicObject> rows = pins.containsKey(entry) ? Collections.singletonList(pins.get(entry))
                        : ((DynamicObject) item).getDynamicObjectCollection(entry);
                    for (DynamicObject row : rows) {
                        next.add(row == null ? null : fresh(row.get(segment)));
                    }
                } else if (value instanceof DynamicObjectCollection) {
                    if (pins.containsKey(prefix.toString())) {
                        next.add(pins.get(prefix.toString()));
                    } else {
                        next.addAll((DynamicObjectCollection) value);
                    }
                } else {
                    next.add(fresh(value));
                }
            }
            current = next;
        }
        return current.isEmpty() ? Collections.singletonList(null) : current;
    }

    /** The entry of the object whose rows have the field that the object itself lacks, or null. */
    private static String entryOf(DynamicObject object, String field) {
        if (object.containsProperty(field)) {
            return null;
        }
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty
                && ((DynamicCollectionProperty) property).getItemType().getProperty(field) != null) {
                return property.getName();
            }
        }
        for (Map.Entry<String, Object> value : object.values.entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value.getValue()) {
                    if (row.containsProperty(field)) {
                        return value.getKey();
                    }
                }
            }
        }
        return null;
    }

    private static Comparator<Row> order(String orderBy) {
        Comparator<Row> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            final String path = words[0];
            Comparator<Row> next = (a, b) -> compare(walk(a.object, path, a.pins).get(0),
                walk(b.object, path, b.pins).get(0));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        return order;
    }

    private static List<String[]> parseSelect(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            return fields;
        }
        for (String part : selectFields.split(",")) {
            String field = part.trim();
            if (field.isEmpty()) {
                continue;
            }
            Matcher as = AS.matcher(field);
            fields.add(as.matches() ? new String[] {as.group(1).trim(), as.group(2)} : new String[] {field, field});
        }
        return fields;
    }

    // ---- filters

    private static boolean matches(DynamicObject object, QFilter filter, Map<String, DynamicObject> pins) {
        boolean result = matchesOne(object, filter, pins);
        for (QFilter.QFilterNest nest : filter.getNests()) {
            boolean next = matches(object, nest.getFilter(), pins);
            result = "or".equals(nest.getOp()) ? result || next : result && next;
        }
        return result;
    }

    private static boolean matchesOne(DynamicObject object, QFilter filter, Map<String, DynamicObject> pins) {
        String cp = filter.getCP().trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        Object expected = filter.getValue();
        for (Object value : walk(object, filter.getProperty(), pins)) {
            if (test(value, cp, expected, filter)) {
                return true;
            }
        }
        return false;
    }

    private static boolean test(Object value, String cp, Object expected, QFilter filter) {
        switch (cp) {
            case "=":
                return equal(value, expected);
            case "!=":
            case "<>":
                return !equal(value, expected);
            case ">":
                return comparable(value, expected) && compare(value, expected) > 0;
            case ">=":
                return comparable(value, expected) && compare(value, expected) >= 0;
            case "<":
                return comparable(value, expected) && compare(value, expected) < 0;
            case "<=":
                return comparable(value, expected) && compare(value, expected) <= 0;
            case "in":
                return in(value, expected);
            case "not in":
                return !in(value, expected);
            case "like":
                return like(value, expected);
            case "not like":
                return !like(value, expected);
            case "is null":
                return isNull(value);
            case "is not null":
                return !isNull(value);
            default:
                throw new KDException(WRONG_FILTER, filter);
        }
    }

    private static boolean in(Object value, Object expected) {
        for (Object item : items(expected)) {
            if (equal(value, item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object value, Object pattern) {
        Object text = plain(value);
        if (text == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
            .matcher(text.toString()).matches();
    }

    private static boolean isNull(Object value) {
        Object plain = plain(value);
        return plain == null || plain.toString().trim().isEmpty();
    }

    private static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    /** The comparable value: base data gives its id, a multi-base-data row its base data's id. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            if (object.containsProperty(BASEDATA)) {
                Object basedata = object.get(BASEDATA);
                return basedata instanceof DynamicObject ? ((DynamicObject) basedata).getPkValue() : basedata;
            }
            return object.getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    private static boolean equal(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        if (x == null || y == null) {
            return x == y;
        }
        if (x instanceof Boolean || y instanceof Boolean) {
            return bool(x) == bool(y);
        }
        if (x instanceof Number || y instanceof Number) {
            BigDecimal nx = number(x);
            BigDecimal ny = number(y);
            return nx != null && ny != null && nx.compareTo(ny) == 0;
        }
        if (x instanceof Date && y instanceof Date) {
            return ((Date) x).getTime() == ((Date) y).getTime();
        }
        return x.toString().equals(y.toString());
    }

    private static boolean comparable(Object a, Object b) {
        return plain(a) != null && plain(b) != null;
    }

    /** Order of values: null first, then numbers, dates, booleans or text. */
    private static int compare(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof Number || y instanceof Number) {
            BigDecimal nx = number(x);
            BigDecimal ny = number(y);
            if (nx != null && ny != null) {
                return nx.compareTo(ny);
            }
        }
        if (x instanceof Date && y instanceof Date) {
            return ((Date) x).compareTo((Date) y);
        }
        if (x instanceof Boolean || y instanceof Boolean) {
            return Boolean.compare(bool(x), bool(y));
        }
        return x.toString().compareTo(y.toString());
    }

    private static boolean bool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        if (text.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(text);
        }
        return null;
    }

    // ---- copies and references

    private static Map<Object, DynamicObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** The key of a primary key: numbers (also as digits) become Long. */
    private static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?(\\d{1,18}|[1-8]\\d{18})")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }

    private static boolean isNew(Object pk) {
        Object key = key(pk);
        return key == null || Long.valueOf(0L).equals(key) || "".equals(key);
    }

    /** New ids for the object and the rows of its entries. */
    private static void giveIds(DynamicObject object) {
        if (isNew(object.getPkValue())) {
            object.set(PK, newId());
        }
        for (Object value : object.values.values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    giveIds(row);
                }
            }
        }
    }

    /** A deep copy typed as the given type; entry rows take the type's entry types. */
    private static DynamicObject copy(DynamicObject source, DynamicObjectType type, IdentityHashMap<Object, Object> done) {
        Object known = done.get(source);
        if (known != null) {
            return (DynamicObject) known;
        }
        DynamicObject target = new DynamicObject(type);
        target.setParent(source.getParent());
        done.put(source, target);
        for (Map.Entry<String, Object> entry : source.values.entrySet()) {
            target.values.put(entry.getKey(), copyValue(entry.getValue(), type.getProperty(entry.getKey()), target, done));
        }
        return target;
    }

    private static Object copyValue(Object value, DynamicProperty property, DynamicObject owner,
            IdentityHashMap<Object, Object> done) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectType rowType = property instanceof DynamicCollectionProperty
                ? ((DynamicCollectionProperty) property).getItemType() : rows.getDynamicObjectType();
            DynamicObjectCollection copy = newCollection(rows, rowType, owner);
            for (DynamicObject row : rows) {
                DynamicObject rowCopy = copy(row, rowType == null ? row.getDataEntityType() : rowType, done);
                rowCopy.setParent(owner);
                copy.add(rowCopy);
            }
            return copy;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return copy(ref, ref.getDataEntityType(), done);
        }
        if (value instanceof LocaleString) {
            LocaleString copy = value instanceof OrmLocaleValue ? new OrmLocaleValue() : new LocaleString();
            copy.putAll((LocaleString) value);
            return copy;
        }
        if (value instanceof Date) {
            // dates come back as the database gives them to the platform's ORM: java.sql.Timestamp
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    private static DynamicObjectCollection newCollection(DynamicObjectCollection rows, DynamicObjectType rowType,
            DynamicObject owner) {
        if (rows instanceof MulBasedataDynamicObjectCollection) {
            return new MulBasedataDynamicObjectCollection(rowType, owner);
        }
        if (rows instanceof LocaleDynamicObjectCollection) {
            return new LocaleDynamicObjectCollection(rowType, owner);
        }
        return new DynamicObjectCollection(rowType, owner);
    }

    /** The stored object for a reference when its table has it, else the reference itself. */
    private static Object fresh(Object value) {
        if (!(value instanceof DynamicObject)) {
            return value;
        }
        DynamicObject ref = (DynamicObject) value;
        String entity = ref.getDataEntityType().getName();
        if (entity == null || entity.isEmpty() || isNew(ref.getPkValue())) {
            return ref;
        }
        Map<Object, DynamicObject> table = tables.get(tableOf(entity));
        DynamicObject stored = table == null ? null : table.get(key(ref.getPkValue()));
        return stored == null ? ref : stored;
    }

    /** Replaces references (also in entry rows) by copies of the stored objects, to the given depth. */
    private static DynamicObject resolve(DynamicObject object, int depth) {
        if (depth <= 0) {
            return object;
        }
        for (Map.Entry<String, Object> entry : object.values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    resolve(row, depth);
                }
            } else if (value instanceof DynamicObject) {
                Object stored = fresh(value);
                if (stored != value) {
                    DynamicObject ref = (DynamicObject) stored;
                    entry.setValue(resolve(copy(ref, ref.getDataEntityType(), new IdentityHashMap<>()), depth - 1));
                }
            }
        }
        return object;
    }
}
