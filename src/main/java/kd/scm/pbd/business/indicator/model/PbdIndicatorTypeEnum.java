/*
 * Separates basic indicators from composite ones made of sub-indicators, with codes "1" and "2"
 * from getVal.
 */
package kd.scm.pbd.business.indicator.model;

public enum PbdIndicatorTypeEnum {

    // 基础指标
    BASIC_INDICATOR("1"),
    // 复合指标
    COMPOSITE_INDICATOR("2");

    private final String val;

    private PbdIndicatorTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
