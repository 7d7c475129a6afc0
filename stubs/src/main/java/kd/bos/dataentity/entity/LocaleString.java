// Stand-in for the platform's multi-language text: a map of language code to text, read in the current language.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /** The language this stand-in reads and writes by default. */
    public static final String CURRENT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    /** The text in the current language, else any text present. */
    public String getLocaleValue() {
        String v = get(CURRENT);
        if (v == null) {
            for (String other : values()) {
                if (other != null) {
                    return other;
                }
            }
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(CURRENT, value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
