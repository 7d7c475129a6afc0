// Stand-in for the platform's entity metadata: a form's fields by key, from its schema type.
package kd.bos.metadata.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {

    private final MainEntityType type;

    public EntityMetadata(MainEntityType type) {
        this.type = type;
    }

    public String getKey() {
        return type.getName();
    }

    /** The field with this key (a field of the form or of any entry), or null: basedata, combo or plain field. */
    public Field<?> getFieldByKey(String key) {
        IDataEntityProperty p = type.findProperty(key);
        if (p instanceof BasedataProp) {
            return new BasedataField(key, ((BasedataProp) p).getBaseEntityId());
        }
        if (p instanceof ComboProp) {
            return new ComboField(key, ((ComboProp) p).getItemValues(), ((ComboProp) p)::getItemCaption);
        }
        return p == null ? null : new Field<>(key);
    }
}
