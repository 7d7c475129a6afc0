// Stand-in for the platform's basedata field metadata: a field referencing another form.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<Object> {

    private final String baseEntityId;

    public BasedataField(String key, String baseEntityId) {
        super(key);
        this.baseEntityId = baseEntityId;
    }

    /** The referenced form (its number, which is also its metadata id here). */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
