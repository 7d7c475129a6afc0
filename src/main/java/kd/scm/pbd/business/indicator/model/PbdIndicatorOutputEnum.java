/*
 * Names three output kinds of an indicator, which are calculated value, count and chain ratio,
 * each mapped by getVal to a code "1" to "3".
 */
package kd.scm.pbd.business.indicator.model;

public enum PbdIndicatorOutputEnum {

    // 计算值
    CAL("1"),
    // 个数结果
    COUNT("2"),
    // 环比结果
    CHAIN_RATIO("3");

    private final String val;

    private PbdIndicatorOutputEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
