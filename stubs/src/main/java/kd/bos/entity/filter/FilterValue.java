// Stand-in for the platform's filter condition value: one value of a condition row.
package kd.bos.entity.filter;

public class FilterValue {

    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
