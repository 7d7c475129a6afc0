// Stand-in for the platform's search-store analyzers: the analyzer a text property is indexed with, by stored code.
package kd.scm.common.es.storage;

public enum EsTokenizerType {
    STANDARD("standard"),
    NGRAM("ngram_analyzer"),
    WHITESPACE("whitespace"),
    KEYWORD("keyword");

    private final String val;

    EsTokenizerType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /** The analyzer with this code (case ignored), or null. */
    public static EsTokenizerType fromVal(String val) {
        for (EsTokenizerType t : values()) {
            if (t.val.equalsIgnoreCase(val)) {
                return t;
            }
        }
        return null;
    }
}
