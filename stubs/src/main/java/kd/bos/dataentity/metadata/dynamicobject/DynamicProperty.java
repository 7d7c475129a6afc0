// Stand-in for the platform's simple dynamic property: a named value slot; field properties refine it.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final Class<?> propertyType;
    private DynamicObjectType parent;

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void attach(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The value a new object starts with. */
    public Object defaultValue() {
        return null;
    }

    /** The value stored when v is set; plain properties keep it as given. */
    public Object convert(Object v) {
        return v;
    }

    @Override
    public String toString() {
        return name;
    }
}
