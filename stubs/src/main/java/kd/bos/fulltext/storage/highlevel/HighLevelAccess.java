// Stand-in for the platform's full-text client access: a real search client pointing at localhost (it connects lazily).
package kd.bos.fulltext.storage.highlevel;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

public final class HighLevelAccess {

    private HighLevelAccess() {
    }

    /** The client's I/O threads are daemons, so a client nobody closes does not keep the JVM running. */
    public static RestHighLevelClient createRestHighLevelClient(String region) {
        return new RestHighLevelClient(RestClient.builder(new HttpHost("localhost", 9200, "http"))
                .setHttpClientConfigCallback(b -> b.setThreadFactory(r -> {
                    Thread t = new Thread(r, "es-client-io");
                    t.setDaemon(true);
                    return t;
                })));
    }
}
