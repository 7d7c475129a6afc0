// Stand-in for the platform's metadata cache: builds each form's type once from metadata/<form>.json.
package kd.bos.entity;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.stub.SchemaLoader;

public class EntityMetadataCache {

    private static final Map<String, Optional<MainEntityType>> CACHE = new ConcurrentHashMap<>();

    /** The form's type, or null when the form has no schema file. */
    public static MainEntityType getDataEntityType(String name) {
        if (name == null) {
            return null;
        }
        return CACHE.computeIfAbsent(name, n -> Optional.ofNullable(SchemaLoader.load(n))).orElse(null);
    }
}
