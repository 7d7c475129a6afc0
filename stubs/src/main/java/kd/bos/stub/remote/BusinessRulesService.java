// Stand-in for the platform's business-rules service (pbd IBusinessRulesService): applies no rule and answers the object it was given.
package kd.bos.stub.remote;

import java.util.HashMap;
import java.util.Map;

public class BusinessRulesService {

    public Map<String, Object> load(Object orgId, String entityNumber, String operation, Object data) {
        return answer(data);
    }

    public Map<String, Object> input(Object orgId, String entityNumber, String operation, Object data) {
        return answer(data);
    }

    private static Map<String, Object> answer(Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("data", data);
        return result;
    }
}
