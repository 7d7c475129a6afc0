// Stand-in for the platform's search store: one in-memory store per JVM of indexes (settings, mappings) and documents.
package kd.scm.common.es.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.exception.KDException;

public class EsStorage {

    private static final class Index {
        final Map<String, Object> settings = new LinkedHashMap<>();
        final Map<String, Object> properties = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
    }

    private static final Map<String, Index> INDEXES = new LinkedHashMap<>();

    EsStorage() {
    }

    /** Empties the store (all indexes and documents). */
    public static void clear() {
        synchronized (INDEXES) {
            INDEXES.clear();
        }
    }

    /** Creates the index with these settings; an index that already exists is left as it is. */
    public void createIndex(String region, String index, Map<String, Object> settings) {
        synchronized (INDEXES) {
            if (!INDEXES.containsKey(index)) {
                Index idx = new Index();
                if (settings != null) {
                    idx.settings.putAll(settings);
                }
                INDEXES.put(index, idx);
            }
        }
    }

    /** Adds the properties to the index mapping; changing the type of an existing property fails. */
    public void addMappingIndex(String index, String type, EsMappingProperty[] properties) {
        synchronized (INDEXES) {
            Index idx = index(index);
            Map<String, Object> merged = new LinkedHashMap<>(idx.properties);
            for (EsMappingProperty p : properties) {
                merge(merged, p);
            }
            idx.properties.clear();
            idx.properties.putAll(merged);
        }
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> target, EsMappingProperty p) {
        Map<String, Object> def = new LinkedHashMap<>();
        String esType = esType(p.getDataType());
        def.put("type", esType);
        if (p.getDataType() == EsDataType.TEXT && p.getTokenizerType() != null) {
            def.put("analyzer", p.getTokenizerType().getVal());
        }
        if (p.getBoost() != null && p.getBoost().signum() != 0) {
            def.put("boost", p.getBoost());
        }
        def.putAll(p.getParams());
        Map<String, Object> old = (Map<String, Object>) target.get(p.getPropertyName());
        if (old != null && !Objects.equals(old.get("type"), esType)) {
            throw new KDException(BizEsErrorCode.esException, "mapper [" + p.getPropertyName()
                    + "] cannot be changed from type [" + old.get("type") + "] to [" + esType + "]");
        }
        if (p.getDataType() == EsDataType.NESTED) {
            Map<String, Object> nested = old == null ? new LinkedHashMap<>()
                    : new LinkedHashMap<>((Map<String, Object>) old.get("properties"));
            for (EsMappingProperty n : p.getNests()) {
                merge(nested, n);
            }
            def.put("properties", nested);
        }
        target.put(p.getPropertyName(), def);
    }

    private static String esType(EsDataType t) {
        if (t == null || t == EsDataType.ARRAY || t == EsDataType.COMBO) {
            return EsDataType.KEYWORD.getVal();
        }
        return t.getVal();
    }

    /** Index name -> {"properties": mapping}, for the indexes that exist. */
    public Map<String, Object> getIndexMapping(String[] indexes) {
        synchronized (INDEXES) {
            Map<String, Object> res = new LinkedHashMap<>();
            for (String name : indexes) {
                Index idx = INDEXES.get(name);
                if (idx != null) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("properties", new LinkedHashMap<>(idx.properties));
                    res.put(name, m);
                }
            }
            return res;
        }
    }

    /** Index name -> settings, for the indexes that exist. */
    public Map<String, Object> getIndexSettings(String[] indexes) {
        synchronized (INDEXES) {
            Map<String, Object> res = new LinkedHashMap<>();
            for (String name : indexes) {
                Index idx = INDEXES.get(name);
                if (idx != null) {
                    res.put(name, new LinkedHashMap<>(idx.settings));
                }
            }
            return res;
        }
    }

    public void updateIndexSetting(String region, String index, Map<String, Object> settings) {
        synchronized (INDEXES) {
            index(index).settings.putAll(settings);
        }
    }

    /** Removes the index and its documents; answers false when there was none. */
    public boolean deleteIndex(String index) {
        synchronized (INDEXES) {
            return INDEXES.remove(index) != null;
        }
    }

    public boolean isIndexExist(String index) {
        synchronized (INDEXES) {
            return INDEXES.containsKey(index);
        }
    }

    /**
     * Upserts each document under its id: a new one is created, an existing one gets the given properties (others
     * kept). As a write does, it creates a missing index (default settings, no mapping).
     */
    public void batchSave(String index, String type, EsBatchValue[] values) {
        synchronized (INDEXES) {
            Index idx = INDEXES.computeIfAbsent(index, k -> new Index());
            for (EsBatchValue v : values) {
                put(idx.docs.computeIfAbsent(v.getId(), k -> new LinkedHashMap<>()), v.getValues());
            }
        }
    }

    /** Sets the given properties of existing documents; fails, after updating the others, when a document is missing. */
    public void batchUpdate(String index, String type, EsBatchValue[] values) {
        synchronized (INDEXES) {
            Index idx = index(index);
            List<String> missing = new ArrayList<>();
            for (EsBatchValue v : values) {
                Map<String, Object> doc = idx.docs.get(v.getId());
                if (doc == null) {
                    missing.add(v.getId());
                } else {
                    put(doc, v.getValues());
                }
            }
            if (!missing.isEmpty()) {
                throw new KDException(BizEsErrorCode.esException, "document missing: " + missing);
            }
        }
    }

    public void bulkDelete(String index, String type, List<String> ids) {
        synchronized (INDEXES) {
            Index idx = index(index);
            for (String id : ids) {
                idx.docs.remove(id);
            }
        }
    }

    /** Sets the given properties on every document matching all filters; answers the number updated. */
    public int updateByQuery(String index, String type, List<EsFilterField> filters, EsPropertyValue[] upFields) {
        synchronized (INDEXES) {
            int n = 0;
            for (Map<String, Object> doc : index(index).docs.values()) {
                if (matches(doc, filters)) {
                    put(doc, upFields);
                    n++;
                }
            }
            return n;
        }
    }

    private static boolean matches(Map<String, Object> doc, List<EsFilterField> filters) {
        for (EsFilterField f : filters) {
            Object v = doc.get(f.getField());
            boolean ok = false;
            if (v instanceof Collection) {
                for (Object e : (Collection<?>) v) {
                    ok |= f.test(e);
                }
            } else {
                ok = f.test(v);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** The document (a copy), or null. */
    public Map<String, Object> getDoc(String index, String id) {
        synchronized (INDEXES) {
            Index idx = INDEXES.get(index);
            Map<String, Object> doc = idx == null ? null : idx.docs.get(id);
            return doc == null ? null : new LinkedHashMap<>(doc);
        }
    }

    /** Id -> document (copies) of the index, in write order; empty when the index does not exist. */
    public Map<String, Map<String, Object>> getDocs(String index) {
        synchronized (INDEXES) {
            Map<String, Map<String, Object>> res = new LinkedHashMap<>();
            Index idx = INDEXES.get(index);
            if (idx != null) {
                idx.docs.forEach((id, doc) -> res.put(id, new LinkedHashMap<>(doc)));
            }
            return res;
        }
    }

    /** The names of the existing indexes. */
    public List<String> getIndexNames() {
        synchronized (INDEXES) {
            return new ArrayList<>(INDEXES.keySet());
        }
    }

    private static Index index(String name) {
        Index idx = INDEXES.get(name);
        if (idx == null) {
            throw new KDException(BizEsErrorCode.esException, "no such index [" + name + "]");
        }
        return idx;
    }

    private static void put(Map<String, Object> doc, EsPropertyValue[] values) {
        for (EsPropertyValue v : values) {
            doc.put(v.getPropertyName(), docValue(v));
        }
    }

    // NESTED -> list of objects from nests; collections (ARRAY sets) -> lists; anything else as given.
    @SuppressWarnings("unchecked")
    private static Object docValue(EsPropertyValue v) {
        if (v.getDataType() == EsDataType.NESTED) {
            List<Object> list = new ArrayList<>();
            for (Object nest : v.nests) {
                Map<String, Object> obj = new LinkedHashMap<>();
                put(obj, ((List<EsPropertyValue>) nest).toArray(new EsPropertyValue[0]));
                list.add(obj);
            }
            return list;
        }
        return v.getValue() instanceof Collection ? new ArrayList<>((Collection<?>) v.getValue()) : v.getValue();
    }
}
