// Stand-in for the shared SCM library's filter helper: writes a parameter value as an expression literal.
package kd.scm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.stub.Conv;

public class QFilterUtil {

    /** null, numbers as they are, booleans as 1/0, dates as to_date(..), anything else as quoted text. */
    public static String parametertoString(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return Conv.toStr(value);
        }
        if (value instanceof Date) {
            return "to_date('" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value)
                    + "','yyyy-MM-dd HH:mm:ss')";
        }
        return "'" + Conv.toStr(value).replace("'", "''") + "'";
    }
}
