// Stand-in for the platform's search-store client access: answers index existence from the in-memory store by name.
package kd.scm.common.es.storage.highlevel;

import kd.scm.common.es.storage.EsStorageFactory;

import org.elasticsearch.client.RestHighLevelClient;

public final class EsAccess {

    private EsAccess() {
    }

    public static boolean isIndexExist(RestHighLevelClient client, String index) {
        return EsStorageFactory.getStorage(null).isIndexExist(index);
    }
}
