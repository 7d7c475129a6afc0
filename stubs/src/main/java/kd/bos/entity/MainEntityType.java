// Stand-in for the platform's main entity type: a form's type with its entries, property lookup and operation hooks.
package kd.bos.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

public class MainEntityType extends EntityType {

    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private final Map<String, String> operationHandlers = new HashMap<>();

    public MainEntityType(String name) {
        super(name, null);
        allEntities.put(name, this);
    }

    /** The form type and every entry and sub-entry type, by name. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /**
     * A field of the form, a dotted path (entry.field, entry.subentry.field, basedata.field), or a bare
     * name of a field or entry in any entry.
     */
    public IDataEntityProperty findProperty(String path) {
        if (path == null) {
            return null;
        }
        IDataEntityProperty p = find(this, path);
        if (p == null && !path.contains(".")) {
            for (EntityType t : allEntities.values()) {
                p = t.getProperties().get(path);
                if (p != null) {
                    break;
                }
            }
        }
        return p;
    }

    private static IDataEntityProperty find(DynamicObjectType type, String path) {
        IDataEntityProperty p = type.getProperties().get(path);
        int dot = path.indexOf('.');
        if (p != null || dot < 0) {
            return p;
        }
        IDataEntityProperty head = type.getProperties().get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof ICollectionProperty) {
            return find(((ICollectionProperty) head).getItemType(), rest);
        }
        if (head instanceof BasedataProp) {
            MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) head).getBaseEntityId());
            return ref == null ? null : find(ref, rest);
        }
        return null;
    }

    /** Stand-in hook: the class handling a non-standard operation of this form (schema "operations"), or null. */
    public String getOperationHandler(String operation) {
        return operationHandlers.get(operation);
    }

    public void putOperationHandler(String operation, String className) {
        operationHandlers.put(operation, className);
    }
}
