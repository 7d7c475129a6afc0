/*
 * Lists risk agent types with string codes; PURCHASE, code "1", is the only one.
 */
package kd.scm.pbd.business.riskagent.model;

public enum PbdRiskAgentTypeEnum {

    PURCHASE("1");

    private final String val;

    PbdRiskAgentTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

}
