// Stand-in for the platform's traced save: saves the objects and keeps a trace record of each save in memory.
package kd.scm.common.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class SRMStoreDataTraceHelper {

    private static final Log log = LogFactory.getLog(SRMStoreDataTraceHelper.class);
    private static final List<Map<String, Object>> TRACES = Collections.synchronizedList(new ArrayList<>());

    private SRMStoreDataTraceHelper() {
    }

    /** Saves the objects (SaveServiceHelper.save) and records one trace (form, id, time) per object. */
    public static void saveStoreData(DynamicObject[] dataEntities) {
        SaveServiceHelper.save(dataEntities);
        for (DynamicObject o : dataEntities) {
            Map<String, Object> trace = new LinkedHashMap<>();
            trace.put("entity", o.getDataEntityType().getName());
            trace.put("id", o.getPkValue());
            trace.put("time", new Date());
            TRACES.add(trace);
            log.info("store data saved: {} {}", trace.get("entity"), trace.get("id"));
        }
    }

    /** The trace records so far (a copy). */
    public static List<Map<String, Object>> getTraces() {
        synchronized (TRACES) {
            return new ArrayList<>(TRACES);
        }
    }

    public static void clear() {
        TRACES.clear();
    }
}
