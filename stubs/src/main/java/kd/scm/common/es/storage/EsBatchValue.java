// Stand-in for the platform's search-store batch value: the id and property values of one document to write.
package kd.scm.common.es.storage;

import java.util.Arrays;

public class EsBatchValue {

    private final String id;
    private final EsPropertyValue[] values;

    public EsBatchValue(String id, EsPropertyValue[] values) {
        this.id = id;
        this.values = values;
    }

    public String getId() {
        return id;
    }

    public EsPropertyValue[] getValues() {
        return values;
    }

    @Override
    public String toString() {
        return id + Arrays.toString(values);
    }
}
