// Stand-in for the platform's bill status list: saved "A", submitted "B", audited "C".
package kd.scm.common.enums;

public enum BillStatusEnum {
    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
