// Stand-in for the platform's save service: gives new objects and entry rows fresh ids and stores deep copies by id.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Conv;
import kd.bos.stub.MemoryStore;

public class SaveServiceHelper {

    /** Saves the objects (ids are set on the caller's objects) and answers them. */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            assignIds(o);
            stampTime(o, "createtime");
            stampTime(o, "modifytime");
            MemoryStore.put(o.deepCopy(true));
        }
        return objs;
    }

    public static void update(DynamicObject obj) {
        save(new DynamicObject[] {obj});
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static OperationResult saveOperate(String form, DynamicObject[] objs, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", form, objs, option);
    }

    /** The platform fills a form's create and modify time on save; here only where the caller left them empty. */
    private static void stampTime(DynamicObject o, String name) {
        if (o.containsProperty(name) && o.get(name) == null) {
            o.set(name, new java.util.Date());
        }
    }

    private static void assignIds(DynamicObject o) {
        Object pk = Conv.key(o.getPkValue());
        if (pk == null || Long.valueOf(0L).equals(pk) || "".equals(pk)) {
            o.set("id", MemoryStore.nextId());
        }
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }
}
