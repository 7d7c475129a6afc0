// Stand-in for the platform's DynamicObject: a typed bag of property values with basedata references and entries.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.Conv;
import kd.bos.stub.MemoryStore;

/**
 * Values: text String, integer Integer, long Long, decimal BigDecimal, boolean Boolean, date Date, combo String;
 * basedata is kept as the referenced id (or the object it was set with) and read as the object loaded from the
 * store (null when absent); entries are DynamicObjectCollections. A new object has id 0L, the schema's defaults,
 * else text "", numbers 0, booleans false, dates and basedata null, entries empty. Plain (query-row) properties keep values as given.
 * An unknown property name fails with IllegalArgumentException.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), p instanceof EntryProp ? newCollection((EntryProp) p)
                    : ((DynamicProperty) p).defaultValue());
        }
    }

    private DynamicObjectCollection newCollection(EntryProp p) {
        return p instanceof MulBasedataProp ? new MulBasedataDynamicObjectCollection(p.getItemType(), this)
                : new DynamicObjectCollection(p.getItemType(), this);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The owning object of an entry row, else null. */
    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p != null) {
            return read(p, true);
        }
        if (name.endsWith("_id")) {
            IDataEntityProperty b = type.getProperties().get(name.substring(0, name.length() - 3));
            if (b instanceof BasedataProp) {
                return idOf(b);
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty head = type.getProperties().get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof BasedataProp && "id".equals(rest)) {
                return idOf(head);
            }
            if (head != null && !(head instanceof EntryProp)) {
                Object ref = read(head, false);
                if (ref == null) {
                    return null;
                }
                if (ref instanceof DynamicObject) {
                    return ((DynamicObject) ref).get(rest);
                }
            }
        }
        throw unknown(name);
    }

    // Basedata held as an id is looked up in the store on each read: a copy when the object itself is asked for,
    // the stored instance when a path only reads through it.
    private Object read(IDataEntityProperty p, boolean copy) {
        Object v = values.get(p.getName());
        if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
            DynamicObject stored = MemoryStore.get(((BasedataProp) p).getBaseEntityId(), v);
            return stored == null || !copy ? stored : stored.deepCopy(false);
        }
        return v;
    }

    private Object idOf(IDataEntityProperty p) {
        Object v = values.get(p.getName());
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v != null) {
            return v;
        }
        // An empty reference reads 0L, or "" when the referenced form's id is a text.
        MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
        return ref != null && ref.getProperties().get("id").getPropertyType() == String.class ? "" : 0L;
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null && name.endsWith("_id")) {
            IDataEntityProperty b = type.getProperties().get(name.substring(0, name.length() - 3));
            if (b instanceof BasedataProp) {
                p = b;
            }
        }
        if (p == null) {
            throw unknown(name);
        }
        write(p, value);
    }

    public void set(int index, Object value) {
        write(type.getProperties().get(index), value);
    }

    private void write(IDataEntityProperty p, Object value) {
        if (p instanceof EntryProp) {
            values.put(p.getName(), toCollection((EntryProp) p, value));
        } else {
            values.put(p.getName(), ((DynamicProperty) p).convert(value));
        }
    }

    private DynamicObjectCollection toCollection(EntryProp p, Object value) {
        DynamicObjectCollection col = newCollection(p);
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                if (o instanceof DynamicObject && ((DynamicObject) o).type == p.getItemType()) {
                    col.add((DynamicObject) o);
                } else if (p instanceof MulBasedataProp) {
                    col.addNew().set("fbasedataid", o);
                } else if (o instanceof DynamicObject) {
                    DynamicObject row = col.addNew();
                    DynamicObject src = (DynamicObject) o;
                    for (IDataEntityProperty rp : p.getItemType().getProperties()) {
                        if (src.containsProperty(rp.getName())) {
                            row.write(rp, src.values.get(rp.getName()));
                        }
                    }
                }
            }
        }
        return col;
    }

    private IllegalArgumentException unknown(String name) {
        return new IllegalArgumentException("property " + name + " is not on " + type.getName());
    }

    public String getString(String name) {
        return Conv.toStr(get(name));
    }

    public long getLong(String name) {
        Long v = Conv.toLong(get(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Integer v = Conv.toInt(get(name));
        return v == null ? 0 : v;
    }

    public BigDecimal getBigDecimal(String name) {
        return Conv.toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Conv.toBool(get(name)));
    }

    public Date getDate(String name) {
        return Conv.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(Conv.toStr(v));
    }

    /**
     * Stand-in helper: a deep copy (entries copied row by row). With idsOnly, basedata references are kept as ids,
     * as the store keeps them.
     */
    public DynamicObject deepCopy(boolean idsOnly) {
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = values.get(p.getName());
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.values.get(p.getName());
                if (v != null) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        rows.add(row.deepCopy(idsOnly));
                    }
                }
            } else if (p instanceof BasedataProp && idsOnly && v instanceof DynamicObject
                    && Conv.key(((DynamicObject) v).getPkValue()) instanceof Long
                    && (Long) Conv.key(((DynamicObject) v).getPkValue()) != 0L) {
                copy.values.put(p.getName(), Conv.key(((DynamicObject) v).getPkValue()));
            } else if (v instanceof Date) {
                copy.values.put(p.getName(), new Date(((Date) v).getTime()));
            } else if (v instanceof LocaleString) {
                copy.values.put(p.getName(), LocaleString.fromMap((LocaleString) v));
            } else {
                copy.values.put(p.getName(), v);
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
