/*
 * Two kinds of check item, each mapped to the string code stored for it: getVal returns "1" for
 * INDICATOR_CHECK and "2" for THRESHOLD_CHECK.
 */
package kd.scm.pbd.business.monitor.model;

public enum PbdCheckItemTypeEnum {

    INDICATOR_CHECK("1"),

    THRESHOLD_CHECK("2");

    private final String val;

    private PbdCheckItemTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

}
