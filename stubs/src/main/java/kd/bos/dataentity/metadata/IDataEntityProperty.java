// Stand-in for the platform's property interface: a named, typed property of a data entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    Class<?> getPropertyType();

    /** The value of this property on the given DynamicObject. */
    Object getValue(Object dataEntity);

    IDataEntityType getParent();
}
