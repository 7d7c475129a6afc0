// Stand-in for the platform's query filter: a condition tree evaluated in memory against objects and data set rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.ExprParser;
import kd.bos.algo.ObjectQuery;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Conv;

/**
 * One condition "property cp value" followed by nests joined with AND or OR; AND binds tighter than OR and each
 * nest counts as one parenthesised group. A numeric property name ("1") stands for that number.
 */
public class QFilter {

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    private QFilter() {
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter of(String expression) {
        return ExprParser.parse(expression, null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("AND", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("OR", filter));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Own property and those of all nests, numeric placeholders left out. */
    public String[] getProperties() {
        Set<String> res = new LinkedHashSet<>();
        if (property != null && !NUMBER.matcher(property).matches()) {
            res.add(property);
        }
        for (QFilterNest nest : nests) {
            res.addAll(Arrays.asList(nest.filter.getProperties()));
        }
        return res.toArray(new String[0]);
    }

    /** The nests; with recursive also the nests of nests, depth first. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> res = new ArrayList<>();
        for (QFilterNest nest : nests) {
            res.add(nest);
            if (recursive) {
                res.addAll(nest.filter.getNests(true));
            }
        }
        return res;
    }

    /** Stand-in only: true when the object matches; a condition on an entry field matches when any entry row does. */
    public boolean test(DynamicObject obj) {
        return ObjectQuery.matches(obj, new QFilter[] {this});
    }

    /** Stand-in only: evaluates the filter with the given property values. */
    public boolean test(Function<String, Object> values) {
        boolean result = false;
        boolean group = testSelf(values);
        for (QFilterNest nest : nests) {
            if ("OR".equals(nest.op)) {
                result = result || group;
                group = nest.filter.test(values);
            } else {
                group = group && nest.filter.test(values);
            }
        }
        return result || group;
    }

    private boolean testSelf(Function<String, Object> values) {
        Object left = property != null && NUMBER.matcher(property).matches() ? new BigDecimal(property)
                : values.apply(property);
        String op = cp == null ? "" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        switch (op) {
            case "=":
                return equal(left, value);
            case "!=":
            case "<>":
                return !equal(left, value);
            case ">":
                return left != null && value != null && compare(left, value) > 0;
            case ">=":
                return left != null && value != null && compare(left, value) >= 0;
            case "<":
                return left != null && value != null && compare(left, value) < 0;
            case "<=":
                return left != null && value != null && compare(left, value) <= 0;
            case "in":
                return in(left, value);
            case "not in":
                return !in(left, value);
            case "like":
                return like(left, value);
            case "not like":
                return !like(left, value);
            case "is null":
                return left == null;
            case "is not null":
                return left != null;
            default:
                throw new IllegalArgumentException("unsupported compare: " + cp);
        }
    }

    private static boolean in(Object left, Object values) {
        for (Object v : asList(values)) {
            if (equal(left, v)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object left, Object pattern) {
        if (left == null || pattern == null) {
            return false;
        }
        String p = Conv.toStr(pattern);
        if (!p.contains("%")) {
            return p.equals(Conv.toStr(left));
        }
        StringBuilder re = new StringBuilder();
        for (String part : p.split("%", -1)) {
            re.append(Pattern.quote(part)).append(".*");
        }
        re.setLength(re.length() - 2);
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(Conv.toStr(left)).matches();
    }

    /** Stand-in helper: a collection, an array or a single value as a list. */
    public static List<Object> asList(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> res = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                res.add(java.lang.reflect.Array.get(v, i));
            }
            return res;
        }
        List<Object> res = new ArrayList<>();
        res.add(v);
        return res;
    }

    /** Stand-in helper: equality as the filter sees it (null equals only null). */
    public static boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            return a == null && b == null;
        }
        return compare(a, b) == 0;
    }

    /**
     * Stand-in helper: numbers (and numeric texts against numbers) compare numerically, dates by time,
     * booleans as booleans, objects by their primary key, anything else as text; null sorts first.
     */
    public static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            if (a instanceof Date || b instanceof Date) {
                return Long.compare(Conv.toDate(a).getTime(), Conv.toDate(b).getTime());
            }
            if (a instanceof Boolean || b instanceof Boolean) {
                return Boolean.compare(Conv.toBool(a), Conv.toBool(b));
            }
            if ((a instanceof Number || b instanceof Number) && numeric(a) && numeric(b)) {
                return Conv.toDecimal(a).compareTo(Conv.toDecimal(b));
            }
        } catch (RuntimeException e) {
            // not comparable that way: compare as text
        }
        return Conv.toStr(a).compareTo(Conv.toStr(b));
    }

    private static boolean numeric(Object v) {
        return v instanceof Number || NUMBER.matcher(Conv.toStr(v).trim()).matches();
    }

    public String __toStringWithParamEncode(Function<Object, String> encoder) {
        StringBuilder sb = new StringBuilder(property == null ? "" : property).append(' ');
        String op = cp == null ? "" : cp.trim().toLowerCase();
        if ("in".equals(op) || "not in".equals(op)) {
            sb.append(op).append(" (");
            List<Object> values = asList(value);
            for (int i = 0; i < values.size(); i++) {
                sb.append(i > 0 ? "," : "").append(encoder.apply(values.get(i)));
            }
            sb.append(')');
        } else if (op.startsWith("is ")) {
            sb.append(op);
        } else {
            sb.append(cp).append(' ').append(encoder.apply(value));
        }
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.op).append(" (").append(nest.filter.__toStringWithParamEncode(encoder)).append(')');
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return __toStringWithParamEncode(QFilter::literal);
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Date) {
            return "to_date('" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "','yyyy-MM-dd HH:mm:ss')";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return Conv.toStr(v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v);
        }
        return "'" + Conv.toStr(v).replace("'", "''") + "'";
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("p", property);
        o.put("cp", cp);
        o.put("v", encode(value));
        JSONArray arr = new JSONArray();
        for (QFilterNest nest : nests) {
            JSONObject n = new JSONObject();
            n.put("op", nest.op);
            n.put("f", nest.filter.toJson());
            arr.add(n);
        }
        o.put("nests", arr);
        return o;
    }

    private static QFilter fromJson(JSONObject o) {
        QFilter f = new QFilter(o.getString("p"), o.getString("cp"), decode(o.get("v")));
        JSONArray arr = o.getJSONArray("nests");
        for (int i = 0; arr != null && i < arr.size(); i++) {
            JSONObject n = arr.getJSONObject(i);
            f.nests.add(new QFilterNest(n.getString("op"), fromJson(n.getJSONObject("f"))));
        }
        return f;
    }

    // Scalars keep their Java type as "<tag>:<text>"; collections and arrays become JSON arrays.
    private static Object encode(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Collection || v.getClass().isArray()) {
            JSONArray arr = new JSONArray();
            for (Object o : asList(v)) {
                arr.add(encode(o));
            }
            return arr;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        String tag = v instanceof Long ? "L" : v instanceof Integer ? "I" : v instanceof BigDecimal ? "N"
                : v instanceof Number ? "F" : v instanceof Date ? "D" : v instanceof Boolean ? "B" : "S";
        return tag + ":" + ("D".equals(tag) ? String.valueOf(((Date) v).getTime()) : Conv.toStr(v));
    }

    private static Object decode(Object v) {
        if (v instanceof JSONArray) {
            List<Object> res = new ArrayList<>();
            for (Object o : (JSONArray) v) {
                res.add(decode(o));
            }
            return res;
        }
        if (!(v instanceof String)) {
            return v;
        }
        String s = (String) v;
        String text = s.substring(2);
        switch (s.charAt(0)) {
            case 'L':
                return Long.valueOf(text);
            case 'I':
                return Integer.valueOf(text);
            case 'N':
                return new BigDecimal(text);
            case 'F':
                return Double.valueOf(text);
            case 'D':
                return new Date(Long.parseLong(text));
            case 'B':
                return Boolean.valueOf(text);
            default:
                return text;
        }
    }

    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        /** "AND" or "OR". */
        public String getOp() {
            return op;
        }

        @Override
        public String toString() {
            return op + " (" + filter + ")";
        }
    }
}
