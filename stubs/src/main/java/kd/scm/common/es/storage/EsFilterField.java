// Stand-in for the platform's search-store filter: a document property compared with values ("in" or "=").
package kd.scm.common.es.storage;

import java.util.Objects;

import kd.bos.exception.KDException;

public class EsFilterField {

    private final String field;
    private final String op;
    private final Object[] values;

    public EsFilterField(String field, String op, Object[] values) {
        this.field = field;
        this.op = op;
        this.values = values;
    }

    public String getField() {
        return field;
    }

    public String getOp() {
        return op;
    }

    public Object[] getValues() {
        return values;
    }

    /** Values are compared by their text, as the store keeps ids and keys as given. */
    boolean test(Object docValue) {
        if (!"in".equalsIgnoreCase(op) && !"=".equals(op)) {
            throw new KDException(BizEsErrorCode.esException, "unsupported filter op: " + op);
        }
        if (values == null) {
            return false;
        }
        for (Object v : values) {
            if (Objects.equals(text(v), text(docValue))) {
                return true;
            }
        }
        return false;
    }

    private static String text(Object v) {
        return v == null ? null : String.valueOf(v);
    }
}
