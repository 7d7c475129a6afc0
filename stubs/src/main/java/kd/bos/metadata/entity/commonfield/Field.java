// Stand-in for the platform's field metadata: a field of a form by key; subclasses add basedata and combo details.
package kd.bos.metadata.entity.commonfield;

public class Field<T> {

    private final String key;

    public Field(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
