// Stand-in for the platform's full-text settings: the index-name prefix and default index settings of a region.
package kd.bos.fulltext.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CommonUtil {

    private CommonUtil() {
    }

    /** "es_" + the region in lower case ("es_default" for no region); index names must be lower case. */
    public static String getIndexNamePrefix(String region) {
        return "es_" + (region == null || region.isBlank() ? "default" : region.trim().toLowerCase());
    }

    /** The default settings of a new index: one shard, no replicas. */
    public static Map<String, Object> getIndexSettings(String region) {
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("number_of_shards", 1);
        settings.put("number_of_replicas", 0);
        return settings;
    }
}
