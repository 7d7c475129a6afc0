// Stand-in for the platform's distinct-query marker: passing it to ORM.queryDataSet removes duplicate rows.
package kd.bos.orm.query;

public final class WithDistinctable {
    private static final WithDistinctable INSTANCE = new WithDistinctable();

    private WithDistinctable() {
    }

    public static WithDistinctable get() {
        return INSTANCE;
    }
}
