// Stand-in helper: a form data model over one DynamicObject, for hosts and tests.
package kd.bos.stub;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.MulBasedataProp;

public class DynamicObjectDataModel implements IDataModel {

    private final DynamicObject dataEntity;

    public DynamicObjectDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    /** A multi-basedata field takes the ids (array or collection; null clears it); other fields as DynamicObject.set. */
    @Override
    public void setValue(String key, Object value) {
        // No property-changed event is raised here, whereas the platform's form model tells the
        // form's plug-ins about each change.
        if (dataEntity.getDynamicObjectType().getProperties().get(key) instanceof MulBasedataProp) {
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(key);
            rows.clear();
            Collection<?> ids = value instanceof Object[] ? Arrays.asList((Object[]) value)
                    : value instanceof Collection ? (Collection<?>) value
                    : value == null ? List.of() : List.of(value);
            for (Object id : ids) {
                rows.addNew().set("fbasedataid_id", id);
            }
        } else {
            dataEntity.set(key, value);
        }
    }
}
