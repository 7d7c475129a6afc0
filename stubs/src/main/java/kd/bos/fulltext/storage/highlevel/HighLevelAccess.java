// Stand-in for the platform's full-text client access: a real search client pointing at localhost (it connects lazily).
package kd.bos.fulltext.storage.highlevel;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

public final class HighLevelAccess {

    private HighLevelAccess() {
    }

    public static RestHighLevelClient createRestHighLevelClient(String region) {
        return new RestHighLevelClient(RestClient.builder(new HttpHost("localhost", 9200, "http")));
    }
}
