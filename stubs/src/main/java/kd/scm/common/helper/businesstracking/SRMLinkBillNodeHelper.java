// Stand-in for the platform's link-bill helper: the full path (entry.field) of a field key in a form.
package kd.scm.common.helper.businesstracking;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public final class SRMLinkBillNodeHelper {

    private SRMLinkBillNodeHelper() {
    }

    /** "field" on the form itself, "entry.field" or "entry.subentry.field" in an entry; the key itself when unknown. */
    public static String getFullFiledKey(MainEntityType type, String fieldKey) {
        if (type == null || fieldKey == null) {
            return fieldKey;
        }
        for (EntityType t : type.getAllEntities().values()) {
            if (t.getProperties().containsKey(fieldKey)) {
                StringBuilder path = new StringBuilder(fieldKey);
                for (EntityType p = t; p != null && p.getParent() != null; p = p.getParent()) {
                    path.insert(0, p.getName() + ".");
                }
                return path.toString();
            }
        }
        return fieldKey;
    }
}
