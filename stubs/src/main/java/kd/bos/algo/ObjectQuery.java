// Stand-in helper of the platform's query engine: selects plain rows from in-memory objects, flattening entries.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Paths are resolved on an object: entries (and sub-entries) and mulbasedata are "expansions" whose current
 * row is chosen per output row; basedata is followed through the referenced object; a bare basedata,
 * mulbasedata or entry name gives the id. Filters on entries not selected match when any of their rows does.
 */
public final class ObjectQuery {

    private static final Map<String, DynamicObject> NONE = Collections.emptyMap();

    private ObjectQuery() {
    }

    /** Select items "path [alias]" of a comma-separated list, as {path, name}. */
    static List<String[]> parseSelect(String fields) {
        List<String[]> res = new ArrayList<>();
        for (String item : fields == null ? new String[0] : fields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                res.add(new String[] {parts[0], parts[parts.length - 1]});
            }
        }
        return res;
    }

    public static DataSet query(String entity, Collection<DynamicObject> objs, String fields, QFilter[] filters,
            String orderBy, int top, boolean distinct) {
        List<String[]> cols = parseSelect(fields);
        List<QFilter> fs = nonNull(filters);
        List<String[]> orders = new ArrayList<>();
        for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                orders.add(new String[] {parts[0], parts.length > 1 ? parts[1].toLowerCase() : "asc"});
            }
        }
        String[] names = new String[cols.size()];
        Class<?>[] types = new Class<?>[cols.size()];
        DynamicObjectType mainType = EntityMetadataCache.getDataEntityType(entity);
        if (mainType == null && !objs.isEmpty()) {
            mainType = objs.iterator().next().getDynamicObjectType();
        }
        for (int i = 0; i < cols.size(); i++) {
            names[i] = cols.get(i)[1];
            types[i] = typeOf(mainType, cols.get(i)[0]);
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject obj : objs) {
            DynamicObjectType type = obj.getDynamicObjectType();
            Set<String> selected = new LinkedHashSet<>();
            cols.forEach(c -> expansions(type, c[0], selected));
            List<String> filterExps = filterExpansions(type, fs);
            filterExps.removeAll(selected);
            walk(obj, sorted(selected), 0, new HashMap<>(), chosen -> {
                if (walk(obj, filterExps, 0, chosen, ch -> testAll(obj, ch, fs))) {
                    Object[] row = new Object[cols.size() + orders.size()];
                    for (int i = 0; i < cols.size(); i++) {
                        row[i] = resolve(obj, cols.get(i)[0], "", chosen);
                    }
                    for (int i = 0; i < orders.size(); i++) {
                        int col = indexOf(names, orders.get(i)[0]);
                        row[cols.size() + i] = col >= 0 ? row[col] : resolve(obj, orders.get(i)[0], "", chosen);
                    }
                    rows.add(row);
                }
                return false;
            });
        }
        Comparator<Object[]> order = (a, b) -> 0;
        for (int i = 0; i < orders.size(); i++) {
            int k = cols.size() + i;
            Comparator<Object[]> c = (a, b) -> QFilter.compare(a[k], b[k]);
            order = order.thenComparing("desc".equals(orders.get(i)[1]) ? c.reversed() : c);
        }
        rows.sort(order);
        List<Object[]> result = new ArrayList<>();
        Set<List<Object>> seen = new java.util.HashSet<>();
        for (Object[] row : rows) {
            Object[] values = java.util.Arrays.copyOf(row, cols.size());
            if (distinct && !seen.add(java.util.Arrays.asList(values))) {
                continue;
            }
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add(values);
        }
        return new DataSet(entity, names, types, result);
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** True when the object matches all filters; entry conditions match when some row combination does. */
    public static boolean matches(DynamicObject obj, QFilter[] filters) {
        List<QFilter> fs = nonNull(filters);
        return walk(obj, filterExpansions(obj.getDynamicObjectType(), fs), 0, new HashMap<>(), ch -> testAll(obj, ch, fs));
    }

    /** The remaining rows of a data set as plain objects keyed by column name. */
    public static DynamicObjectCollection toPlain(DataSet ds) {
        DynamicObjectType rowType = new DynamicObjectType(ds.entity == null ? "dataset" : ds.entity);
        for (int i = 0; i < ds.columns.length; i++) {
            rowType.registerSimpleProperty(ds.columns[i], ds.types[i]);
        }
        DynamicObjectCollection res = new DynamicObjectCollection(rowType, null);
        for (Row row : ds) {
            DynamicObject obj = new DynamicObject(rowType);
            for (int i = 0; i < ds.columns.length; i++) {
                obj.set(ds.columns[i], row.get(i));
            }
            res.add(obj);
        }
        return res;
    }

    private static List<QFilter> nonNull(QFilter[] filters) {
        List<QFilter> fs = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                fs.add(f);
            }
        }
        return fs;
    }

    private static boolean testAll(DynamicObject obj, Map<String, DynamicObject> chosen, List<QFilter> fs) {
        for (QFilter f : fs) {
            if (!f.test(p -> resolve(obj, p, "", chosen))) {
                return false;
            }
        }
        return true;
    }

    private static List<String> filterExpansions(DynamicObjectType type, List<QFilter> fs) {
        Set<String> res = new LinkedHashSet<>();
        for (QFilter f : fs) {
            for (String p : f.getProperties()) {
                expansions(type, p, res);
            }
        }
        return sorted(res);
    }

    private static List<String> sorted(Set<String> exps) {
        List<String> res = new ArrayList<>(exps);
        res.sort(Comparator.comparingInt(e -> e.split("\\.").length));
        return res;
    }

    /** Adds the entry / mulbasedata paths that a path runs through (parents first). */
    private static void expansions(DynamicObjectType type, String path, Set<String> out) {
        String prefix = "";
        String rel = path;
        while (type != null) {
            IDataEntityProperty p = type.getProperties().get(rel);
            if (p != null) {
                if (p instanceof ICollectionProperty) {
                    out.add(prefix + rel);
                }
                return;
            }
            int dot = rel.indexOf('.');
            p = dot < 0 ? null : type.getProperties().get(rel.substring(0, dot));
            if (!(p instanceof ICollectionProperty)) {
                return;
            }
            out.add(prefix + p.getName());
            if (p instanceof MulBasedataProp) {
                return;
            }
            prefix += p.getName() + ".";
            rel = rel.substring(dot + 1);
            type = ((ICollectionProperty) p).getItemType();
        }
    }

    /** Visits every combination of rows of the expansions (an empty collection gives one null row). */
    private static boolean walk(DynamicObject head, List<String> exps, int i, Map<String, DynamicObject> chosen,
            Predicate<Map<String, DynamicObject>> visit) {
        if (i == exps.size()) {
            return visit.test(chosen);
        }
        String exp = exps.get(i);
        String owner = null;
        for (String k : chosen.keySet()) {
            if (exp.startsWith(k + ".") && (owner == null || k.length() > owner.length())) {
                owner = k;
            }
        }
        DynamicObject ownerObj = owner == null ? head : chosen.get(owner);
        Object coll = null;
        if (ownerObj != null) {
            try {
                coll = ownerObj.get(owner == null ? exp : exp.substring(owner.length() + 1));
            } catch (RuntimeException e) {
                coll = null;
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        if (coll instanceof Collection) {
            for (Object o : (Collection<?>) coll) {
                rows.add((DynamicObject) o);
            }
        }
        if (rows.isEmpty()) {
            rows.add(null);
        }
        try {
            for (DynamicObject row : rows) {
                chosen.put(exp, row);
                if (walk(head, exps, i + 1, chosen, visit)) {
                    return true;
                }
            }
            return false;
        } finally {
            chosen.remove(exp);
        }
    }

    /** The value of a path on an object, with the chosen rows of its expansions; null when not resolvable. */
    static Object resolve(DynamicObject cur, String rel, String prefix, Map<String, DynamicObject> chosen) {
        if (cur == null) {
            return null;
        }
        IDataEntityProperty p = cur.getDynamicObjectType().getProperties().get(rel);
        if (p instanceof ICollectionProperty) {
            DynamicObject row = chosen.get(prefix + rel);
            return row == null ? null : p instanceof MulBasedataProp ? row.get("fbasedataid_id") : row.getPkValue();
        }
        if (p instanceof BasedataProp) {
            return cur.get(rel + "_id");
        }
        int dot = rel.indexOf('.');
        if (p == null && dot > 0) {
            String head = rel.substring(0, dot);
            String tail = rel.substring(dot + 1);
            IDataEntityProperty hp = cur.getDynamicObjectType().getProperties().get(head);
            if (hp instanceof MulBasedataProp) {
                DynamicObject row = chosen.get(prefix + head);
                if (row == null || "id".equals(tail)) {
                    return row == null ? null : row.get("fbasedataid_id");
                }
                return tail.startsWith("fbasedataid") ? resolve(row, tail, prefix + head + ".", chosen)
                        : resolve(row.getDynamicObject("fbasedataid"), tail, "", NONE);
            }
            if (hp instanceof ICollectionProperty) {
                return resolve(chosen.get(prefix + head), tail, prefix + head + ".", chosen);
            }
            if (hp instanceof BasedataProp) {
                return "id".equals(tail) ? cur.get(head + "_id") : resolve(cur.getDynamicObject(head), tail, "", NONE);
            }
        }
        try {
            return cur.get(rel);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Class<?> typeOf(DynamicObjectType type, String rel) {
        if (type == null) {
            return Object.class;
        }
        IDataEntityProperty p = type.getProperties().get(rel);
        if (p instanceof ICollectionProperty || p instanceof BasedataProp || (p == null && rel.endsWith("_id"))) {
            return Long.class;
        }
        if (p != null) {
            return p.getPropertyType() == null ? Object.class : p.getPropertyType();
        }
        int dot = rel.indexOf('.');
        IDataEntityProperty hp = dot < 0 ? null : type.getProperties().get(rel.substring(0, dot));
        String tail = dot < 0 ? "" : rel.substring(dot + 1);
        if (hp instanceof MulBasedataProp) {
            return "id".equals(tail) ? Long.class : tail.startsWith("fbasedataid")
                    ? typeOf(((MulBasedataProp) hp).getItemType(), tail)
                    : typeOf(EntityMetadataCache.getDataEntityType(((MulBasedataProp) hp).getBaseEntityId()), tail);
        }
        if (hp instanceof ICollectionProperty) {
            return typeOf(((ICollectionProperty) hp).getItemType(), tail);
        }
        if (hp instanceof BasedataProp) {
            return "id".equals(tail) ? Long.class
                    : typeOf(EntityMetadataCache.getDataEntityType(((BasedataProp) hp).getBaseEntityId()), tail);
        }
        return Object.class;
    }
}
