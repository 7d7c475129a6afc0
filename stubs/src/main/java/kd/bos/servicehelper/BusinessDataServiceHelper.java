// Stand-in for the platform's business data service: new typed objects and full copies loaded from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryStore;

/** The "Cache" variants behave as the others; a field list is accepted and full objects are answered. */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String form) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(form);
        if (type == null) {
            throw new KDBizException("no metadata for form " + form + " (metadata/" + form + ".json)");
        }
        return new DynamicObject(type);
    }

    public static DynamicObject newDynamicObject(String form, boolean setDefault, OperateOption option) {
        return newDynamicObject(form);
    }

    public static DynamicObject loadSingle(Object pk, String form) {
        DynamicObject o = MemoryStore.get(form, pk);
        return o == null ? null : o.deepCopy(false);
    }

    public static DynamicObject loadSingle(String form, QFilter[] filters) {
        List<DynamicObject> found = find(form, filters);
        return found.isEmpty() ? null : found.get(0).deepCopy(false);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String form) {
        return loadSingle(pk, form);
    }

    public static DynamicObject loadSingleFromCache(String form, QFilter[] filters) {
        return loadSingle(form, filters);
    }

    public static DynamicObject loadSingleFromCache(String form, String fields, QFilter[] filters) {
        return loadSingle(form, filters);
    }

    public static DynamicObject[] load(String form, String fields, QFilter[] filters) {
        return find(form, filters).stream().map(o -> o.deepCopy(false)).toArray(DynamicObject[]::new);
    }

    public static Map<Object, DynamicObject> loadFromCache(String form, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : find(form, filters)) {
            map.put(o.getPkValue(), o.deepCopy(false));
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String form, String fields, QFilter[] filters) {
        return loadFromCache(form, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return loadFromCache(type.getName(), filters);
    }

    /** By pks, in the order given; pks not stored are left out. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String form) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = MemoryStore.get(form, pk);
            if (o != null) {
                map.put(o.getPkValue(), o.deepCopy(false));
            }
        }
        return map;
    }

    private static List<DynamicObject> find(String form, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject o : MemoryStore.list(form)) {
            if (matches(o, filters)) {
                found.add(o);
            }
        }
        return found;
    }

    private static boolean matches(DynamicObject o, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(o)) {
                    return false;
                }
            }
        }
        return true;
    }
}
