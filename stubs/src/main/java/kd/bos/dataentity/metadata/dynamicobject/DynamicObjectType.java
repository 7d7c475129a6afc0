// Stand-in for the platform's dynamic object type: the name and ordered properties of a DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** Adds a plain property (kept as given on set); names may contain dots. */
    public DynamicProperty registerSimpleProperty(String name, Class<?> type) {
        return registerProperty(new DynamicProperty(name, type));
    }

    /** Adds a property and answers it; when the name is taken, answers the property already there. */
    public DynamicProperty registerProperty(DynamicProperty p) {
        IDataEntityProperty old = properties.get(p.getName());
        if (old != null) {
            return (DynamicProperty) old;
        }
        p.attach(this);
        properties.add(p);
        return p;
    }

    @Override
    public String toString() {
        return name;
    }
}
