// Stand-in for the platform's search-store factory: answers the one in-memory store for any region.
package kd.scm.common.es.storage;

public final class EsStorageFactory {

    private static final EsStorage STORAGE = new EsStorage();

    private EsStorageFactory() {
    }

    public static EsStorage getStorage(String region) {
        return STORAGE;
    }
}
