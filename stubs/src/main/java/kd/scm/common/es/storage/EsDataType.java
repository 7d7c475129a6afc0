// Stand-in for the platform's search-store data types: the kinds a mapping property may have, by stored code.
package kd.scm.common.es.storage;

public enum EsDataType {
    TEXT("text"),
    KEYWORD("keyword"),
    INTEGER("integer"),
    LONG("long"),
    DOUBLE("double"),
    DATE("date"),
    BOOLEAN("boolean"),
    NESTED("nested"),
    ARRAY("array"),
    COMBO("combo");

    private final String val;

    EsDataType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /** The type with this code (case ignored), or null. */
    public static EsDataType fromVal(String val) {
        for (EsDataType t : values()) {
            if (t.val.equalsIgnoreCase(val)) {
                return t;
            }
        }
        return null;
    }
}
