/*
 * Test helpers that build and save records through BusinessDataServiceHelper and
 * SaveServiceHelper. reset runs first in each test; create, row and save then shape records from
 * alternating name and value arguments.
 */
package kd.scm.pbd;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

/**
 * Test data through the platform's own API: an empty store and context, then records saved with SaveServiceHelper.
 */
public final class PbdTestData {

    private PbdTestData() {
    }

    public static void reset() {
        // Clears every saved record and sets the tenant, user 1 and org 100000 on the current
        // request context, so each test starts from the same empty data and the same session.
        MemoryStore.clear();
        RequestContext ctx = RequestContext.get();
        ctx.setTenantCode("tenant");
        ctx.setCurrUserId(1L);
        ctx.setOrgId(100000L);
    }

    /** A new object of the form with the given name/value pairs (not saved). */
    public static DynamicObject create(String form, Object... nameValues) {
        return fill(BusinessDataServiceHelper.newDynamicObject(form), nameValues);
    }

    /** Saves a new object of the form with the given name/value pairs; answers it with its id. */
    public static DynamicObject save(String form, Object... nameValues) {
        return save(create(form, nameValues));
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** Adds a row to the entry (or sub-entry) of the object with the given name/value pairs. */
    public static DynamicObject row(DynamicObject parent, String entry, Object... nameValues) {
        return fill(parent.getDynamicObjectCollection(entry).addNew(), nameValues);
    }

    private static DynamicObject fill(DynamicObject obj, Object... nameValues) {
        // Arguments are read two at a time. An odd-length array throws
        // ArrayIndexOutOfBoundsException on the last name, and a name that is not a String throws
        // ClassCastException.
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        return obj;
    }
}
