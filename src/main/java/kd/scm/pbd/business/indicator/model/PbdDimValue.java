/*
 * Identifies one dimension value of an indicator result by dimension number and value, with a
 * display name and related-field values carried alongside. Equality, hashing and ordering read
 * only the first two, so a value built with the two-argument constructor finds a map entry keyed
 * by a fully filled one. compareTo passes each field to compareNullsFirst, which gives an order
 * even when values of different types meet.
 */
package kd.scm.pbd.business.indicator.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * 指标结果的维度值
 * <p>
 * equals/hashCode cover dimNumber and value only, so results of different variables or forms
 * with the same dimension value meet under one map key. The natural order (dimNumber, then value)
 * is the chart order.
 */
public class PbdDimValue implements Serializable, Comparable<PbdDimValue> {

    private static final long serialVersionUID = 1L;

    /**
     * 无维度值
     */
    public static final PbdDimValue EMPTY_DIM_VALUE = new PbdDimValue();

    /**
     * 维度编码
     */
    private String dimNumber;

    /**
     * 维度值
     */
    private Object value;

    /**
     * 维度值名称
     */
    private String name;

    /**
     * 关联字段值
     */
    private Map<String, Object> relatedFieldValueMap;

    /**
     * Leaves dimNumber and value null, like EMPTY_DIM_VALUE, so such an instance equals that
     * constant and sorts before every keyed value.
     */
    public PbdDimValue() {
    }

    public PbdDimValue(String dimNumber, Object value) {
        this.dimNumber = dimNumber;
        this.value = value;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    /**
     * Changing dimNumber or value changes the hash and the order, so an instance must not be
     * changed while it is a hash-map key or a sorted-set element.
     */
    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Object> getRelatedFieldValueMap() {
        return relatedFieldValueMap;
    }

    public void setRelatedFieldValueMap(Map<String, Object> relatedFieldValueMap) {
        this.relatedFieldValueMap = relatedFieldValueMap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PbdDimValue)) {
            return false;
        }
        PbdDimValue other = (PbdDimValue) o;
        // Objects.equals treats two nulls as equal, so two instances whose dimNumber and value are
        // both null match.
        return Objects.equals(dimNumber, other.dimNumber) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimNumber, value);
    }

    /**
     * Nulls first. Values of the same Comparable class use their natural order, others compare
     * by toString and then by class name, so only equal objects compare as 0.
     */
    @Override
    public int compareTo(PbdDimValue o) {
        int c = compareNullsFirst(dimNumber, o.dimNumber);
        if (c != 0) {
            return c;
        }
        return compareNullsFirst(value, o.value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareNullsFirst(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        // The same-class check keeps compareTo from running across types, where many Comparable
        // classes throw ClassCastException. For example, Long 5 and Long 12 compare by numeric
        // order and give a negative result.
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        // Mixed types fall back to text: Long 5 and String "5" both read "5", so the class names
        // decide, and "java.lang.Long" sorts before "java.lang.String".
        int c = a.toString().compareTo(b.toString());
        if (c != 0) {
            return c;
        }
        return a.getClass().getName().compareTo(b.getClass().getName());
    }
}
