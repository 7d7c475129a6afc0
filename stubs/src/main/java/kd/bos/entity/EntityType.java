// Stand-in for the platform's entity type: a form or entry type built from a schema file, with its parent type.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    private final EntityType parent;

    public EntityType(String name, EntityType parent) {
        super(name);
        this.parent = parent;
    }

    /** The owning type: null for the form itself, the form or entry for an entry or sub-entry. */
    public EntityType getParent() {
        return parent;
    }
}
