// Stand-in for the platform host: loads a data file into the stand-in store and runs one of the module's plug-in entries.
package kd.bos.stub.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.msgjet.MsgSender;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.earlywarn.impl.DefaultEarlyWarnBillDataSource;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.scm.common.es.storage.EsStorage;
import kd.scm.common.es.storage.EsStorageFactory;

/**
 * Usage: ExampleHost &lt;data.json&gt; task &lt;class&gt; [key=value...]
 *                          | action &lt;class&gt; [key=value...]
 *                          | event &lt;class&gt; &lt;form&gt; &lt;operation&gt; &lt;id,id...&gt;
 *                          | warn &lt;class&gt; &lt;scheduleId&gt; [form]
 * The data file maps each form to its rows (fields by name, basedata by id, entries as arrays of rows).
 */
public class ExampleHost {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("usage: <data.json> task|action|event|warn <class> [arguments...]");
            return;
        }
        RequestContext ctx = RequestContext.get();
        ctx.setTenantCode("example");
        ctx.setCurrUserId(1L);
        ctx.setOrgId(100000L);
        load(JSON.parseObject(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8)));
        Map<String, String> before = snapshot();

        Object answer = run(args[1], Class.forName(args[2]).getDeclaredConstructor().newInstance(),
                Arrays.asList(args).subList(3, args.length));
        System.out.println("answer: " + JSON.toJSONString(answer));
        printChanges(before, snapshot());
        Map<String, List<String>> outbox = MsgSender.outboxes();
        if (!outbox.isEmpty()) {
            System.out.println("message outbox: " + JSON.toJSONString(outbox));
        }
        EsStorage search = EsStorageFactory.getStorage(null);
        Map<String, Object> docs = new LinkedHashMap<>();
        search.getIndexNames().forEach(index -> docs.put(index, search.getDocs(index)));
        if (!docs.isEmpty()) {
            System.out.println("search store: " + JSON.toJSONString(docs));
        }
    }

    private static Object run(String kind, Object entry, List<String> rest) {
        switch (kind) {
            case "task":
                ((AbstractTask) entry).execute(RequestContext.get(), new LinkedHashMap<>(params(rest)));
                return "done";
            case "action":
                return ((IGPTAction) entry).invokeAction(rest.isEmpty() ? "" : rest.get(0), params(rest));
            case "event":
                return ((IEventServicePlugin) entry).handleEvent(new EntityEvent(rest.get(0), rest.get(1),
                        Arrays.asList(rest.get(2).split(","))));
            case "warn":
                return ((DefaultEarlyWarnBillDataSource) entry).getData(rest.size() > 1 ? rest.get(1) : "pbd_monitor_result",
                        new ArrayList<>(), new EarlyWarnContext(rest.get(0)));
            default:
                throw new IllegalArgumentException("unknown entry kind: " + kind);
        }
    }

    private static Map<String, String> params(List<String> rest) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String arg : rest) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                map.put(arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
        return map;
    }

    /** Saves every row of the data file through the platform's save API. */
    static void load(JSONObject data) {
        for (String form : data.keySet()) {
            JSONArray rows = data.getJSONArray(form);
            List<DynamicObject> objs = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(form);
                fill(obj, rows.getJSONObject(i));
                objs.add(obj);
            }
            SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        }
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        for (String name : row.keySet()) {
            IDataEntityProperty prop = obj.getDynamicObjectType().getProperties().get(name);
            if (prop instanceof EntryProp && !(prop instanceof kd.bos.entity.property.MulBasedataProp)) {
                JSONArray items = row.getJSONArray(name);
                for (int i = 0; i < items.size(); i++) {
                    fill(obj.getDynamicObjectCollection(name).addNew(), items.getJSONObject(i));
                }
            } else if (prop instanceof DateProp && row.get(name) instanceof String) {
                obj.set(name, row.getDate(name));
            } else {
                obj.set(name, row.get(name));
            }
        }
    }

    private static Map<String, String> snapshot() {
        Map<String, String> rows = new LinkedHashMap<>();
        for (String form : MemoryStore.forms()) {
            for (DynamicObject obj : MemoryStore.list(form)) {
                rows.put(form + " " + obj.getPkValue(), JSON.toJSONString(plain(obj)));
            }
        }
        return rows;
    }

    private static void printChanges(Map<String, String> before, Map<String, String> after) {
        after.forEach((key, json) -> {
            if (!json.equals(before.get(key))) {
                System.out.println((before.containsKey(key) ? "changed " : "saved ") + key + ": " + json);
            }
        });
        before.keySet().stream().filter(key -> !after.containsKey(key)).forEach(key -> System.out.println("deleted " + key));
    }

    private static Map<String, Object> plain(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            String name = prop.getName();
            if (prop instanceof EntryProp) {
                List<Object> rows = new ArrayList<>();
                obj.getDynamicObjectCollection(name).forEach(row -> rows.add(plain(row)));
                map.put(name, rows);
            } else if (prop instanceof BasedataProp) {
                map.put(name, obj.get(name + "_id"));
            } else if (obj.get(name) instanceof java.util.Date) {
                map.put(name, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(obj.get(name)));
            } else {
                map.put(name, obj.get(name));
            }
        }
        return map;
    }
}
