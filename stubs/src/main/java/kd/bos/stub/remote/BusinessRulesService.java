// Stand-in for the platform's business-rules service (pbd IBusinessRulesService): applies no rule and answers the object it was given, unless a refusal was set for the form.
package kd.bos.stub.remote;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BusinessRulesService {

    /**
     * REFUSALS is static, so a refusal set through refuse holds for every instance of this service
     * until clear is called. refuse and clear exist only in this stub; the platform service has no
     * such switch.
     */
    private static final Map<String, String> REFUSALS = new ConcurrentHashMap<>();

    public Map<String, Object> load(Object orgId, String entityNumber, String operation, Object data) {
        return answer(entityNumber, data);
    }

    public Map<String, Object> input(Object orgId, String entityNumber, String operation, Object data) {
        return answer(entityNumber, data);
    }

    /** From now on the service refuses objects of this form: {success: false, message}. */
    public static void refuse(String entityNumber, String message) {
        REFUSALS.put(entityNumber, message);
    }

    public static void clear() {
        REFUSALS.clear();
    }

    private static Map<String, Object> answer(String entityNumber, Object data) {
        Map<String, Object> result = new HashMap<>();
        String refusal = entityNumber == null ? null : REFUSALS.get(entityNumber);
        if (refusal != null) {
            result.put("success", false);
            result.put("message", refusal);
            return result;
        }
        result.put("success", true);
        result.put("data", data);
        return result;
    }
}
