/*
 * Lists the four ways a dimension gets its value, each tied to a string code "1" to "4" that
 * getVal returns.
 */
package kd.scm.pbd.business.indicator.model;

public enum PbdDimTypeEnum {

    // 字段赋值
    FIELD("1"),
    // 时间维度
    TIMEDIM("2"),
    // 按过滤键取值
    FILTER("3"),
    // 按插件取值
    PLUGIN("4");

    private final String val;

    private PbdDimTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
