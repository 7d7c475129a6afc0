// Stand-in for the platform's collection property: an entry (or multi-basedata) property with its row type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface ICollectionProperty extends IDataEntityProperty {

    DynamicObjectType getItemType();
}
