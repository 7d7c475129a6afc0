/*
 * Lists seven result types with string codes "1" to "7". fromVal looks a type up by its code, and
 * getDefaultValue supplies each type's default value.
 */
package kd.scm.pbd.business.indicator.model;

import java.math.BigDecimal;
import java.util.ArrayList;

public enum PbdResultTypeEnum {

    //百分比
    PERCENTAGE("1"),
    //整数
    INTEGER("2"),
    //小数
    DECIMAL("3"),
    //文本
    TEXT("4"),
    //日期
    DATE("5"),
    //布尔
    BOOLEAN("6"),

    //联数组
    ARRAY("7");

    private final String val;

    private PbdResultTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /**
     * Scans values() in order. Null, or a code that matches nothing, such as "8", returns null, so
     * callers must handle null.
     */
    public static PbdResultTypeEnum fromVal(String val) {
        if (val == null) {
            return null;
        }
        for (PbdResultTypeEnum type : values()) {
            if (type.val.equals(val)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 获取该类型的默认值
     * <p>
     * 各类型默认值：
     * <ul>
     *   <li>PERCENTAGE / INTEGER / DECIMAL → BigDecimal.ZERO</li>
     *   <li>TEXT → ""（空字符串）</li>
     *   <li>DATE → null</li>
     *   <li>BOOLEAN → Boolean.FALSE</li>
     *   <li>ARRAY → new ArrayList&lt;&gt;()（空集合）</li>
     * </ul>
     *
     * @return 该类型对应的 Java 默认值
     */
    public Object getDefaultValue() {
        switch (this) {
            case PERCENTAGE:
            case INTEGER:
            case DECIMAL:
                return BigDecimal.ZERO;
            case TEXT:
                return "";
            case DATE:
                // DATE is the only type whose default is null, so code using the default must
                // still handle null.
                return null;
            case BOOLEAN:
                return Boolean.FALSE;
            case ARRAY:
                // A new list is made on each call, so a caller may change it without affecting
                // later defaults.
                return new ArrayList<>();
            // Unreached while every constant has a case above; a new constant without a case would
            // fall through to zero.
            default:
                return BigDecimal.ZERO;
        }
    }
}
