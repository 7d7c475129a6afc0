// Stand-in for the SCM library's parameter reader: every boolean parameter (the entitlement switch enablePurRiskControl included) answers false; only a test's own call of setCacheBooleanParamConfig may turn one on - no setting, property or start does.
package kd.scm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ParamConfigUtil {

    private static final Map<String, Boolean> VALUES = new ConcurrentHashMap<>();

    private ParamConfigUtil() {
    }

    public static boolean getCacheBooleanParamConfig(String key) {
        return key != null && Boolean.TRUE.equals(VALUES.get(key));
    }

    /** For tests only: a test turns a switch on or off for itself. */
    public static void setCacheBooleanParamConfig(String key, boolean value) {
        VALUES.put(key, value);
    }
}
