// Stand-in for the platform's data set row: values by column name (or index) with converting getters.
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.stub.Conv;

public class Row {

    private final DataSet owner;
    private final Object[] values;

    Row(DataSet owner, Object[] values) {
        this.owner = owner;
        this.values = values;
    }

    /** The value of a column; null for an unknown column. */
    public Object get(String field) {
        int i = owner.indexOf(field);
        return i < 0 ? null : values[i];
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(String field) {
        return Conv.toStr(get(field));
    }

    public Long getLong(String field) {
        return Conv.toLong(get(field));
    }

    public Integer getInteger(String field) {
        return Conv.toInt(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return Conv.toDecimal(get(field));
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
