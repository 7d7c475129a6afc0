// Stand-in for the platform's operation service: runs the standard operations on stored objects, and schema hooks.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.stub.Conv;
import kd.bos.stub.MemoryStore;

/**
 * save stores the objects (blank billstatus/status becomes A, blank enable becomes 1); submit, audit, unaudit set
 * billstatus (or status) to B, C, A; enable and disable set enable to 1 and 0; delete removes. Other operations run
 * the operation plug-in the form's schema names for them, else succeed with no change. Each object succeeds or fails on its
 * own; an unknown id fails in the result.
 */
public class OperationServiceHelper {

    /**
     * The option is ignored here, whereas the platform hands it on to the operation and its
     * plug-ins.
     */
    public static OperationResult executeOperate(String operation, String form, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object id : ids) {
            DynamicObject stored = MemoryStore.get(form, id);
            if (stored == null) {
                result.addErrorInfo(new OperateErrorInfo(id, "数据不存在: " + form + " " + id));
            } else {
                run(operation, form, stored.deepCopy(false), result);
            }
        }
        return result;
    }

    public static OperationResult executeOperate(String operation, String form, DynamicObject[] objs,
            OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject o : objs) {
            if ("delete".equals(operation) && MemoryStore.get(form, o.getPkValue()) == null) {
                result.addErrorInfo(new OperateErrorInfo(o.getPkValue(), "数据不存在: " + form + " " + o.getPkValue()));
            } else {
                run(operation, form, o, result);
            }
        }
        return result;
    }

    private static void run(String operation, String form, DynamicObject o, OperationResult result) {
        try {
            MainEntityType type = EntityMetadataCache.getDataEntityType(form);
            String handler = type == null ? null : type.getOperationHandler(operation);
            if (handler != null) {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                // Here the plug-in gets only beginOperationTransaction, once for each object. The
                // platform also raises its other events, such as beforeExecuteOperationTransaction
                // and afterExecuteOperationTransaction, and passes all the call's objects
                // together.
                Object h = Class.forName(handler, true, cl != null ? cl : OperationServiceHelper.class.getClassLoader())
                        .getDeclaredConstructor().newInstance();
                ((AbstractOperationServicePlugIn) h).beginOperationTransaction(
                        new BeginOperationTransactionArgs(operation, new DynamicObject[] {o}));
            } else if ("delete".equals(operation)) {
                MemoryStore.remove(form, o.getPkValue());
            } else if (standard(operation, o)) {
                SaveServiceHelper.save(new DynamicObject[] {o});
            }
            result.addSuccessPkId(Conv.key(o.getPkValue()));
        } catch (Exception e) {
            String msg = e.getMessage() != null && !(e instanceof ReflectiveOperationException) ? e.getMessage()
                    : e.toString();
            result.addErrorInfo(new OperateErrorInfo(o.getPkValue(), operation + ": " + msg));
        }
    }

    // Sets the standard fields; answers whether the operation is a standard one (the object is then saved).
    private static boolean standard(String operation, DynamicObject o) {
        String status = o.containsProperty("billstatus") ? "billstatus" : o.containsProperty("status") ? "status" : null;
        boolean hasEnable = o.containsProperty("enable");
        switch (operation) {
            case "save":
                if (status != null && isBlank(o.getString(status))) {
                    o.set(status, "A");
                }
                if (hasEnable && isBlank(o.getString("enable"))) {
                    o.set("enable", "1");
                }
                return true;
            case "submit":
                return setIf(o, status, "B");
            case "audit":
                return setIf(o, status, "C");
            case "unaudit":
                return setIf(o, status, "A");
            case "enable":
                return setIf(o, hasEnable ? "enable" : null, "1");
            case "disable":
                return setIf(o, hasEnable ? "enable" : null, "0");
            default:
                return false;
        }
    }

    private static boolean setIf(DynamicObject o, String field, String value) {
        if (field != null) {
            o.set(field, value);
        }
        return true;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
