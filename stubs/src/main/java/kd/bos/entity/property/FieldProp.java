// Stand-in for the platform's field property: a typed form field (text, integer, long, decimal, boolean ...).
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.Conv;

public class FieldProp extends DynamicProperty {

    private boolean mustInput;
    private Object defaultValue;

    public FieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Stand-in hook: the value a new object starts with, from the schema. */
    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = convert(defaultValue);
    }

    // Defaults of a new object: the schema's default, else text "", numbers 0, booleans false, dates null.
    @Override
    public Object defaultValue() {
        Class<?> t = getPropertyType();
        if (defaultValue != null) {
            return defaultValue;
        } else if (t == String.class) {
            return "";
        } else if (t == Integer.class) {
            return 0;
        } else if (t == Long.class) {
            return 0L;
        } else if (t == BigDecimal.class) {
            return BigDecimal.ZERO;
        } else if (t == Boolean.class) {
            return Boolean.FALSE;
        }
        return null;
    }

    @Override
    public Object convert(Object v) {
        return Conv.to(getPropertyType(), v);
    }
}
