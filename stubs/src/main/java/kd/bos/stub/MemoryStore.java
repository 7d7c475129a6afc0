// Stand-in for the platform's database: saved objects per form, in memory, one per JVM, and the one id sequence.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public final class MemoryStore {

    private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();
    // Fresh ids are 64-bit, beyond the int range, and high so that ids a test gives its own data do not collide.
    private static final AtomicLong SEQ = new AtomicLong(1_000_000_000_000L);

    private MemoryStore() {
    }

    /** The stored instances of a form in insertion order (a snapshot; treat the objects as read-only). */
    public static synchronized List<DynamicObject> list(String form) {
        Map<Object, DynamicObject> rows = DATA.get(form);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());
    }

    /** The forms that hold saved objects. */
    public static synchronized List<String> forms() {
        return new ArrayList<>(DATA.keySet());
    }

    /** The stored instance with that pk (compared as long where numeric), or null. */
    public static synchronized DynamicObject get(String form, Object pk) {
        Map<Object, DynamicObject> rows = DATA.get(form);
        return rows == null || pk == null ? null : rows.get(Conv.key(pk));
    }

    /** Stores the object itself (callers pass a copy) under its form and pk, replacing one with the same pk. */
    public static synchronized void put(DynamicObject o) {
        DATA.computeIfAbsent(o.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(Conv.key(o.getPkValue()), o);
    }

    public static synchronized void remove(String form, Object pk) {
        Map<Object, DynamicObject> rows = DATA.get(form);
        if (rows != null && pk != null) {
            rows.remove(Conv.key(pk));
        }
    }

    /** Forgets every stored object (the id sequence keeps counting). */
    public static synchronized void clear() {
        DATA.clear();
    }

    public static long nextId() {
        return SEQ.incrementAndGet();
    }
}
