// Stands in for the platform class kd.hr.hbp.common.util.HRDBUtil.
package kd.hr.hbp.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/**
 * Plain SQL on the data store. A table t_&lt;entity number&gt; is the entity's table and a column
 * f&lt;name&gt; its property &lt;name&gt; (fid is id). Understood: select cols|* from t [where],
 * update t set c = v, ... [where], delete from t [where], insert into t (cols) values (vals);
 * a where joins "c op v" (=, !=, &lt;&gt;, &gt;, &gt;=, &lt;, &lt;=, like), "c [not] in (...)",
 * "c is [not] null" with and/or, left to right. Values are numbers, 'text' or ? parameters.
 */
public class HRDBUtil {

    private static final Pattern TOKEN = Pattern.compile(
        "\\s*('(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|[A-Za-z_][A-Za-z0-9_.]*|<>|!=|>=|<=|[=<>(),;*?])");

    private HRDBUtil() {
    }

    /** Runs an update, delete or insert; returns how many objects it changed. */
    public static int execute(DBRoute route, String sql, Object[] params) {
        Sql q = new Sql(sql, params);
        String verb = q.word();
        if ("update".equals(verb)) {
            String entity = q.table();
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
            DynamicObject[] objects = DataStore.load(entity, where, null, -1);
            for (DynamicObject object : objects) {
                for (int i = 0; i < columns.size(); i++) {
                    object.set(property(columns.get(i)), values.get(i));
                }
            }
            DataStore.save(objects);
            return objects.length;
        }
        if ("delete".equals(verb)) {
            q.expect("from");
            String entity = q.table();
            return DataStore.delete(entity, q.where());
        }
        if ("insert".equals(verb)) {
            q.expect("into");
            String entity = q.table();
            List<String> columns = new ArrayList<>();
            q.expect("(");
            do {
                columns.add(q.next());
            } while (q.accept(","));
            q.expect(")");
            q.expect("values");
            q.expect("(");
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            int i = 0;
            do {
                object.set(property(columns.get(i++)), q.value());
            } while (q.accept(","));
            q.expect(")");
            DataStore.save(new DynamicObject[] {object});
            return 1;
        }
        throw new KDException(BosErrorCode.sQL, "not understood: " + sql);
    }

    /** Runs a select. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Sql q = new Sql(sql, params);
        if (!"select".equals(q.word())) {
            throw new KDException(BosErrorCode.sQL, "not a select: " + sql);
        }
        List<String> columns = new ArrayList<>();
        do {
            columns.add(q.next());
        } while (q.accept(","));
        q.expect("from");
        String entity = q.table();
        QFilter[] where = q.where();
        StringBuilder select = new StringBuilder();
        if (!(columns.size() == 1 && "*".equals(columns.get(0)))) {
            for (String column : columns) {
                select.append(select.length() == 0 ? "" : ", ").append(property(column)).append(" as ").append(column);
            }
        }
        return new Rows(DataStore.query(entity, select.toString(), where, null, -1));
    }

    /** The property of a column: fid is id, fname is name. */
    private static String property(String column) {
        String name = column.toLowerCase(Locale.ROOT);
        return name.length() > 1 && name.charAt(0) == 'f' ? name.substring(1) : name;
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

        /** The entity of the table name t_&lt;number&gt;. */
        String table() {
            String table = next().toLowerCase(Locale.ROOT);
            return table.startsWith("t_") ? table.substring(2) : table;
        }

        Object value() {
            String token = next();
            if ("?".equals(token)) {
                return params[param++];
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
                        public Object get(String field) {
                            return row.get(field);
                        }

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
