/*
 * Gives each AI invocation kind the string code that PbdAIInvokeParam stores as its type.
 */
package kd.scm.pbd.business.ai.model;

public enum PbdAITypeEnum {

    PROMPT("1"),
    AGENT("2"),
    FLOW("3"),
    ASSISTANT("4");

    private final String val;

    PbdAITypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
