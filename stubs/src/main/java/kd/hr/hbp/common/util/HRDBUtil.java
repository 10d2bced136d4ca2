// Stands in for the platform class kd.hr.hbp.common.util.HRDBUtil.
package kd.hr.hbp.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/**
 * Plain SQL on the data store. A table t_&lt;entity number&gt; is the entity's table and a column
 * f&lt;name&gt; its property &lt;name&gt; (fid is id). The rows of an entry (or of a sub-entry) of the entity
 * are the table t_&lt;entity number&gt;_&lt;entry&gt;: there fid is the object's id, fentryid the entry row's id
 * and fdetailid the sub-entry row's id. Understood: select cols from t [where],
 * update t set c = v, ... [where], insert into t (cols) values (vals) (into an entry: the row goes to the
 * object or entry row of the fid or fentryid given; none there, nothing is inserted);
 * a where joins "c op v" (=, !=, &lt;&gt;, &gt;, &gt;=, &lt;, &lt;=, like), "c [not] in (...)",
 * "c is [not] null" with and/or, left to right. Values are numbers, 'text', ? parameters or
 * (select c from ...), the first row's value.
 */
public class HRDBUtil {

    private static final Pattern TOKEN = Pattern.compile(
        "\\s*('(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|[A-Za-z_][A-Za-z0-9_.]*|<>|!=|>=|<=|[=<>(),;*?])");

    /** The id columns of a row of a table: the object's, the entry row's, the sub-entry row's. */
    private static final String[] IDS = {"id", "entryid", "detailid"};

    private HRDBUtil() {
    }

    /** Runs an update or insert; returns how many rows it changed. */
    public static int execute(DBRoute route, String sql, Object[] params) {
        // The route argument is not used: the statement is parsed here and applied to the objects
        // held in DataStore, whereas the platform utility runs the SQL on the database that the
        // route names.
        Sql q = new Sql(sql, params);
        String verb = q.word();
        if ("update".equals(verb)) {
            Table table = q.table();
            q.expect("set");
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            do {
                String column = q.next();
                q.expect("=");
                columns.add(column);
                values.add(q.value());
            } while (q.accept(","));
            QFilter[] where = q.where();
            DynamicObject[] objects = DataStore.load(table.entity, null, null, -1);
            int count = 0;
            for (Line line : lines(objects, table.path, table.path.length)) {
                if (line.matches(where)) {
                    for (int i = 0; i < columns.size(); i++) {
                        line.row.set(property(columns.get(i)), values.get(i));
                    }
                    count++;
                }
            }
            DataStore.save(objects);
            return count;
        }
        if ("insert".equals(verb)) {
            q.expect("into");
            Table table = q.table();
            List<String> columns = new ArrayList<>();
            q.expect("(");
            do {
                columns.add(property(q.next()));
            } while (q.accept(","));
            q.expect(")");
            q.expect("values");
            q.expect("(");
            Map<String, Object> values = new HashMap<>();
            int i = 0;
            do {
                values.put(columns.get(i++), q.value());
            } while (q.accept(","));
            q.expect(")");
            int depth = table.path.length;
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(table.entity));
            DynamicObject[] objects = {object};
            DynamicObject row = object;
            if (depth > 0) {
                objects = DataStore.load(table.entity, null, null, -1);
                row = null;
                for (Line owner : lines(objects, table.path, depth - 1)) {
                    if (Objects.equals(key(owner.get(IDS[depth - 1])), key(values.get(IDS[depth - 1])))) {
                        row = owner.row.getDynamicObjectCollection(table.path[depth - 1]).addNew();
                    }
                }
                if (row == null) {
                    return 0;
                }
            }
            for (Map.Entry<String, Object> value : values.entrySet()) {
                int level = Arrays.asList(IDS).indexOf(value.getKey());
                if (level < 0 || level == depth) {
                    row.set(level < 0 ? value.getKey() : "id", value.getValue());
                }
            }
            DataStore.save(objects);
            return 1;
        }
        throw new KDException(BosErrorCode.sQL, "not understood: " + sql);
    }

    /** Runs a select. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        // Neither algoKey nor route is used: the rows come from DataStore through the small SQL
        // subset parsed here, whereas the platform call queries the database that the route names.
        return new Rows(select(new Sql(sql, params), new ArrayList<>()));
    }

    /** The rows of a select, each with the values of its columns (read into the list). */
    private static DynamicObjectCollection select(Sql q, List<String> columns) {
        if (!"select".equals(q.word())) {
            throw new KDException(BosErrorCode.sQL, "not a select: " + q.text);
        }
        do {
            columns.add(q.next());
        } while (q.accept(","));
        q.expect("from");
        Table table = q.table();
        QFilter[] where = q.where();
        DynamicObjectCollection rows = new DynamicObjectCollection();
        DynamicObject[] objects = DataStore.load(table.entity, null, null, -1);
        for (Line line : lines(objects, table.path, table.path.length)) {
            if (line.matches(where)) {
                DynamicObject row = new DynamicObject(new DynamicObjectType(table.entity));
                for (String column : columns) {
                    Object value = line.get(property(column));
                    row.set(column, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The property of a column: fid is id, fname is name. */
    private static String property(String column) {
        String name = column.toLowerCase(Locale.ROOT);
        return name.length() > 1 && name.charAt(0) == 'f' ? name.substring(1) : name;
    }

    /** A number (also as digits) as Long, for comparing ids. */
    private static Object key(Object id) {
        return id instanceof Number ? Long.valueOf(((Number) id).longValue())
            : id instanceof String && ((String) id).matches("-?\\d{1,18}") ? Long.valueOf((String) id) : id;
    }

    /** The rows at that depth of the entry path (0: the objects), each with the ids of the rows above it. */
    private static List<Line> lines(DynamicObject[] objects, String[] path, int depth) {
        List<Line> lines = new ArrayList<>();
        for (DynamicObject object : objects) {
            lines.add(new Line(object, Collections.singletonMap(IDS[0], object.getPkValue())));
        }
        for (int level = 0; level < depth; level++) {
            List<Line> next = new ArrayList<>();
            for (Line line : lines) {
                for (DynamicObject row : line.row.getDynamicObjectCollection(path[level])) {
                    Map<String, Object> ids = new HashMap<>(line.ids);
                    ids.put(IDS[level + 1], row.getPkValue());
                    next.add(new Line(row, ids));
                }
            }
            lines = next;
        }
        return lines;
    }

    /** A table: the entity and the path of its entry (empty for the entity's own table). */
    private static final class Table {
        final String entity;
        final String[] path;

        Table(String entity, String... path) {
            this.entity = entity;
            this.path = path;
        }
    }

    /** A row of a table: the data object or entry row, read with the ids of its line. */
    private static final class Line {
        final DynamicObject row;
        final Map<String, Object> ids;

        Line(DynamicObject row, Map<String, Object> ids) {
            this.row = row;
            this.ids = ids;
        }

        Object get(String property) {
            return ids.containsKey(property) ? ids.get(property) : row.get(property);
        }

        boolean matches(QFilter[] where) {
            DynamicObject view = new DynamicObject(row.getDataEntityType()) {
                private static final long serialVersionUID = 1L;

                @Override
                public Object get(String name) {
                    return Line.this.get(name);
                }
            };
            for (QFilter filter : where) {
                if (!DataStore.matches(view, filter)) {
                    return false;
                }
            }
            return true;
        }
    }

    /** The tokens of one statement. */
    private static final class Sql {
        private final List<String> tokens = new ArrayList<>();
        private final Object[] params;
        private final String text;
        private int at;
        private int param;

        Sql(String text, Object[] params) {
            this.text = text;
            this.params = params == null ? new Object[0] : params;
            Matcher m = TOKEN.matcher(text);
            int end = 0;
            while (m.find() && m.start() == end) {
                tokens.add(m.group(1));
                end = m.end();
            }
            if (!text.substring(end).trim().isEmpty()) {
                throw new KDException(BosErrorCode.sQL, "not understood: " + text);
            }
        }

        boolean more() {
            return at < tokens.size() && !";".equals(tokens.get(at));
        }

        String next() {
            if (!more()) {
                throw new KDException(BosErrorCode.sQL, "unexpected end: " + text);
            }
            return tokens.get(at++);
        }

        String word() {
            return next().toLowerCase(Locale.ROOT);
        }

        boolean accept(String token) {
            if (more() && tokens.get(at).equalsIgnoreCase(token)) {
                at++;
                return true;
            }
            return false;
        }

        void expect(String token) {
            if (!accept(token)) {
                throw new KDException(BosErrorCode.sQL, "expected " + token + ": " + text);
            }
        }

        /** The table t_&lt;number&gt; or t_&lt;number&gt;_&lt;entry&gt; (entry or sub-entry of the entity). */
        Table table() {
            String table = next().toLowerCase(Locale.ROOT);
            String name = table.startsWith("t_") ? table.substring(2) : table;
            for (int cut = name.lastIndexOf('_'); cut > 0; cut = name.lastIndexOf('_', cut - 1)) {
                String entry = name.substring(cut + 1);
                for (IDataEntityProperty first : EntityMetadataCache.getDataEntityType(name.substring(0, cut))
                        .getProperties()) {
                    if (first instanceof EntryProp) {
                        if (first.getName().equals(entry)) {
                            return new Table(name.substring(0, cut), entry);
                        }
                        if (((EntryProp) first).getItemType().getProperty(entry) instanceof EntryProp) {
                            return new Table(name.substring(0, cut), first.getName(), entry);
                        }
                    }
                }
            }
            return new Table(name);
        }

        Object value() {
            String token = next();
            if ("?".equals(token)) {
                return params[param++];
            }
            if ("(".equals(token)) {
                StringBuilder select = new StringBuilder();
                for (int depth = 1; depth > 0;) {
                    token = next();
                    depth += "(".equals(token) ? 1 : ")".equals(token) ? -1 : 0;
                    select.append(depth > 0 ? token + " " : "");
                }
                List<String> columns = new ArrayList<>();
                DynamicObjectCollection rows = select(new Sql(select.toString(), null), columns);
                return rows.isEmpty() ? null : rows.get(0).get(columns.get(0));
            }
            if (token.startsWith("'")) {
                return token.substring(1, token.length() - 1).replace("''", "'");
            }
            if ("null".equalsIgnoreCase(token)) {
                return null;
            }
            return token.contains(".") ? (Object) new BigDecimal(token) : (Object) Long.valueOf(token);
        }

        QFilter[] where() {
            if (!accept("where")) {
                return new QFilter[0];
            }
            QFilter filter = condition();
            while (more()) {
                String join = word();
                if ("and".equals(join)) {
                    filter.and(condition());
                } else if ("or".equals(join)) {
                    filter.or(condition());
                } else {
                    throw new KDException(BosErrorCode.sQL, "expected and/or: " + text);
                }
            }
            return new QFilter[] {filter};
        }

        private QFilter condition() {
            String property = property(next());
            if (accept("is")) {
                boolean not = accept("not");
                expect("null");
                return new QFilter(property, not ? "is not null" : "is null", null);
            }
            boolean not = accept("not");
            if (accept("in")) {
                expect("(");
                List<Object> values = new ArrayList<>();
                do {
                    values.add(value());
                } while (accept(","));
                expect(")");
                return new QFilter(property, not ? "not in" : "in", values);
            }
            if (accept("like")) {
                return new QFilter(property, not ? "not like" : "like", value());
            }
            String cp = next();
            return new QFilter(property, cp, value());
        }
    }

    /** The rows of a select. */
    private static final class Rows implements DataSet {
        private final DynamicObjectCollection rows;

        Rows(DynamicObjectCollection rows) {
            this.rows = rows;
        }

        @Override
        public boolean isEmpty() {
            return rows.isEmpty();
        }

        @Override
        public int count(String field, boolean distinct) {
            Set<Object> seen = new HashSet<>();
            int count = 0;
            for (DynamicObject row : rows) {
                Object value = row.get(field);
                if (value != null && (!distinct || seen.add(value))) {
                    count++;
                }
            }
            return count;
        }

        @Override
        public Iterator<Row> iterator() {
            final Iterator<DynamicObject> it = rows.iterator();
            return new Iterator<Row>() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public Row next() {
                    final DynamicObject row = it.next();
                    return new Row() {
                        @Override
                        public String getString(String field) {
                            return row.getString(field);
                        }
                    };
                }
            };
        }
    }
}
