// Stand-in for the platform's group-by builder: groups a data set by key fields and computes aggregates.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.stub.Conv;

/** Output columns: the key fields, then one column per aggregate, named after its field, in call order. */
public class GroupbyDataSet {

    private final DataSet source;
    private final String[] keys;
    private final List<String> names = new ArrayList<>();
    private final List<Class<?>> types = new ArrayList<>();
    private final List<Function<List<Object[]>, Object>> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        return add(field, BigDecimal.class, rows -> {
            BigDecimal sum = BigDecimal.ZERO;
            for (Object v : values(rows, field)) {
                sum = v == null ? sum : sum.add(Conv.toDecimal(v));
            }
            return sum;
        });
    }

    public GroupbyDataSet countDistinct(String[] fields) {
        for (String field : fields) {
            add(field, Integer.class, rows -> {
                Set<Object> seen = new HashSet<>();
                for (Object v : values(rows, field)) {
                    if (v != null) {
                        seen.add(DataSet.norm(v));
                    }
                }
                return seen.size();
            });
        }
        return this;
    }

    /** The field's non-null values of the group as text, joined with ",". */
    public GroupbyDataSet groupConcat(String field) {
        return add(field, String.class, rows -> {
            List<String> texts = new ArrayList<>();
            for (Object v : values(rows, field)) {
                if (v != null) {
                    texts.add(Conv.toStr(v));
                }
            }
            return String.join(",", texts);
        });
    }

    private GroupbyDataSet add(String name, Class<?> type, Function<List<Object[]>, Object> aggregate) {
        names.add(name);
        types.add(type);
        aggregates.add(aggregate);
        return this;
    }

    private List<Object> values(List<Object[]> rows, String field) {
        int i = source.indexOf(field);
        List<Object> res = new ArrayList<>();
        for (Object[] row : rows) {
            res.add(i < 0 ? null : row[i]);
        }
        return res;
    }

    public DataSet finish() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : source.take()) {
            groups.computeIfAbsent(source.key(row, keys), k -> new ArrayList<>()).add(row);
        }
        String[] columns = new String[keys.length + names.size()];
        Class<?>[] colTypes = new Class<?>[columns.length];
        for (int i = 0; i < keys.length; i++) {
            int k = source.indexOf(keys[i]);
            columns[i] = keys[i];
            colTypes[i] = k < 0 ? Object.class : source.types[k];
        }
        for (int i = 0; i < names.size(); i++) {
            columns[keys.length + i] = names.get(i);
            colTypes[keys.length + i] = types.get(i);
        }
        List<Object[]> rows = new ArrayList<>();
        for (List<Object[]> group : groups.values()) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < keys.length; i++) {
                int k = source.indexOf(keys[i]);
                row[i] = k < 0 ? null : group.get(0)[k];
            }
            for (int i = 0; i < aggregates.size(); i++) {
                row[keys.length + i] = aggregates.get(i).apply(group);
            }
            rows.add(row);
        }
        return new DataSet(source.entity, columns, colTypes, rows);
    }
}
