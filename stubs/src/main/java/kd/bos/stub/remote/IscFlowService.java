// Stand-in for the platform's integration flow service (isc IscFlowService): records each started flow (number, parameters) in memory and answers its id.
package kd.bos.stub.remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.stub.MemoryStore;

public class IscFlowService {

    public record StartedFlow(long id, String number, Map<String, Object> params) {
    }

    private static final List<StartedFlow> STARTED = new ArrayList<>();

    public Object start2(String flowNumber, Map<String, Object> params) {
        StartedFlow flow = new StartedFlow(MemoryStore.nextId(), flowNumber,
                params == null ? new HashMap<>() : new HashMap<>(params));
        synchronized (STARTED) {
            STARTED.add(flow);
        }
        return flow.id();
    }

    /** The flows started so far, oldest first. */
    public static List<StartedFlow> started() {
        synchronized (STARTED) {
            return new ArrayList<>(STARTED);
        }
    }

    public static void clear() {
        synchronized (STARTED) {
            STARTED.clear();
        }
    }
}
