// Stand-in for the platform's basedata field property: a reference to an object of another form, stored as its id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Conv;

public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    /** The referenced form number. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object defaultValue() {
        return null;
    }

    // Keeps a DynamicObject as given; an id (number or numeric text) is kept as a Long, 0 as no reference.
    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof DynamicObject) {
            return v;
        }
        Object id = Conv.key(v);
        if (id instanceof Long) {
            return (Long) id == 0L ? null : id;
        }
        return v instanceof String && ((String) v).isBlank() ? null : v;
    }
}
