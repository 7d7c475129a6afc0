// Stand-in for the platform's query compare operators: the operator texts QFilter understands.
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String big_equals = ">=";
    public static final String large_equals = ">=";
    public static final String less_equals = "<=";
    public static final String in = "in";
    public static final String like = "like";

    private QCP() {
    }
}
