/*
 * Post-filter operators for indicator results, each tied to the code stored in configuration and
 * mapped back by fromVal.
 */
package kd.scm.pbd.business.indicator.model;

/**
 * 指标后置过滤操作符
 */
public enum PbdPostFilterOperatorEnum {

    // 等于
    EQUALS("1"),
    // 不等于
    NOT_EQUALS("2"),
    // 包含
    CONTAINS("3"),
    // 不包含
    NOT_CONTAINS("4"),
    // 开头是
    STARTS_WITH("5"),
    // 结尾是
    ENDS_WITH("6");

    private final String val;

    private PbdPostFilterOperatorEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /**
     * Null or an unknown code returns null.
     */
    public static PbdPostFilterOperatorEnum fromVal(String val) {
        if (val == null) {
            return null;
        }
        for (PbdPostFilterOperatorEnum op : values()) {
            // The match is exact and case-sensitive: fromVal("3") gives CONTAINS, while "7" or "
            // 3" falls through to null.
            if (op.val.equals(val)) {
                return op;
            }
        }
        return null;
    }
}
