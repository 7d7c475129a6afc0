/*
 * Lists the time granularities year, quarter, month, week and day, with codes "1" to "5" returned
 * by getVal.
 */
package kd.scm.pbd.business.indicator.model;

public enum PbdTimeDimEnum {

    // 年
    YEAR("1"),
    // 季度
    QUARTER("2"),
    // 月
    MONTH("3"),
    // 周
    WEEK("4"),
    // 日
    DAY("5");

    private final String val;

    private PbdTimeDimEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
