// Stand-in for the platform's search-store property value: one named value of a document; nested values sit in nests.
package kd.scm.common.es.storage;

import java.util.ArrayList;
import java.util.List;

public class EsPropertyValue {

    private final String propertyName;
    private final EsDataType dataType;
    private Object value;
    /** For a NESTED property: one List<EsPropertyValue> per nested object. */
    public List<Object> nests = new ArrayList<>();

    public EsPropertyValue(String propertyName, Object value) {
        this(propertyName, null, value);
    }

    public EsPropertyValue(String propertyName, EsDataType dataType, Object value) {
        this.propertyName = propertyName;
        this.dataType = dataType;
        this.value = value;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public EsDataType getDataType() {
        return dataType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return propertyName + "=" + (dataType == EsDataType.NESTED ? nests : value);
    }
}
