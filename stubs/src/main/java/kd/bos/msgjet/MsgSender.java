// Stand-in for the platform's message push sender: keeps an outbox of sent texts per identify type.
package kd.bos.msgjet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MsgSender {

    private static final Map<String, List<String>> OUTBOX = new ConcurrentHashMap<>();

    public void send(String identifyType, String msg) {
        List<String> box = OUTBOX.computeIfAbsent(identifyType, k -> new ArrayList<>());
        synchronized (box) {
            box.add(msg);
        }
    }

    /** The texts sent to this identify type so far, oldest first. */
    public static List<String> outbox(String identifyType) {
        List<String> box = OUTBOX.get(identifyType);
        if (box == null) {
            return new ArrayList<>();
        }
        synchronized (box) {
            return new ArrayList<>(box);
        }
    }

    /** Every outbox that received a text, by identify type. */
    public static Map<String, List<String>> outboxes() {
        Map<String, List<String>> all = new java.util.TreeMap<>();
        OUTBOX.keySet().forEach(type -> all.put(type, outbox(type)));
        return all;
    }

    public static void clear() {
        OUTBOX.clear();
    }
}
