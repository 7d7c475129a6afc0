// Stand-in for the platform's data set: in-memory rows read once (iterating consumes), with filter, split, join and group.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Conv;

/**
 * Derived data sets (filter, where, top, split, join, group) take the rows not yet read and leave this one
 * consumed; copy() and count() do not consume. Expressions: see ExprParser.
 */
public class DataSet implements AutoCloseable, Iterable<Row>, Iterator<Row> {

    final String entity;
    final String[] columns;
    final Class<?>[] types;
    private final List<Object[]> rows;
    private int pos;
    private boolean closed;

    DataSet(String entity, String[] columns, Class<?>[] types, List<Object[]> rows) {
        this.entity = entity;
        this.columns = columns;
        this.types = types;
        this.rows = rows;
    }

    /** Index of a column: exact name, else ignoring case, else "x.id" for a column "x" and back; -1 if none. */
    int indexOf(String name) {
        for (String n : new String[] {name, name.endsWith(".id") ? name.substring(0, name.length() - 3) : name + ".id"}) {
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].equals(n)) {
                    return i;
                }
            }
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].equalsIgnoreCase(n)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The unread rows, marking this data set consumed. */
    List<Object[]> take() {
        List<Object[]> res = remaining();
        pos = rows.size();
        return res;
    }

    private List<Object[]> remaining() {
        return closed ? new ArrayList<>() : new ArrayList<>(rows.subList(pos, rows.size()));
    }

    DataSet derive(List<Object[]> newRows) {
        return new DataSet(entity, columns, types, newRows);
    }

    boolean test(QFilter filter, Object[] row) {
        Row r = new Row(this, row);
        return filter.test(r::get);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return !closed && pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(this, rows.get(pos++));
    }

    public DataSet copy() {
        return derive(remaining());
    }

    public DataSet filter(String expression) {
        return where(expression, null);
    }

    public DataSet where(String expression, Map<String, Object> params) {
        QFilter f = ExprParser.parse(expression, params);
        List<Object[]> res = new ArrayList<>();
        for (Object[] row : take()) {
            if (test(f, row)) {
                res.add(row);
            }
        }
        return derive(res);
    }

    public DataSet top(int n) {
        List<Object[]> res = take();
        return derive(n > 0 && n < res.size() ? new ArrayList<>(res.subList(0, n)) : res);
    }

    /** One data set per distinct key of the fields, in first-seen order. */
    public DataSet[] splitByGroup(String[] fields) {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : take()) {
            groups.computeIfAbsent(key(row, fields), k -> new ArrayList<>()).add(row);
        }
        return groups.values().stream().map(this::derive).toArray(DataSet[]::new);
    }

    /** One data set per expression (a row goes to each one it matches); with includeOther a last one for the rest. */
    public DataSet[] splitByFilter(String[] expressions, boolean includeOther) {
        List<Object[]> all = take();
        List<DataSet> res = new ArrayList<>();
        Set<Object[]> matched = new HashSet<>();
        for (String expression : expressions) {
            QFilter f = ExprParser.parse(expression, null);
            List<Object[]> part = new ArrayList<>();
            for (Object[] row : all) {
                if (test(f, row)) {
                    part.add(row);
                    matched.add(row);
                }
            }
            res.add(derive(part));
        }
        if (includeOther) {
            List<Object[]> rest = new ArrayList<>(all);
            rest.removeIf(matched::contains);
            res.add(derive(rest));
        }
        return res.toArray(new DataSet[0]);
    }

    /** Number of unread rows whose field is not null (distinct values when asked). */
    public int count(String field, boolean distinct) {
        int i = indexOf(field);
        Set<List<Object>> seen = new HashSet<>();
        int n = 0;
        for (Object[] row : remaining()) {
            Object v = i < 0 ? null : row[i];
            if (v != null && (!distinct || seen.add(List.of(norm(v))))) {
                n++;
            }
        }
        return n;
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        // The join type is ignored in this stub: only the two data sets reach JoinDataSet. In the
        // platform's DataSet, the type chooses the kind of join, such as inner, left, right or
        // full.
        return new JoinDataSet(this, right);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    List<Object> key(Object[] row, String[] fields) {
        List<Object> key = new ArrayList<>();
        for (String f : fields) {
            int i = indexOf(f);
            Object v = i < 0 ? null : row[i];
            key.add(norm(v));
        }
        return key;
    }

    /** Numbers of any class as one comparable key. */
    static Object norm(Object v) {
        return v instanceof Number ? Conv.toDecimal(v).stripTrailingZeros() : v;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return Arrays.toString(columns) + " " + (rows.size() - pos) + " rows";
    }
}
