/*
 * Keeps or drops a row by comparing the values of two of its fields with an operator given as a
 * string code. matchRow reads both fields from the Row and resolves the code through
 * PbdPostFilterOperatorEnum.fromVal. It then uses plain equality for equals and not-equals, and
 * stringOp for the four text operators.
 */
package kd.scm.pbd.business.indicator.model;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.algo.Row;

/**
 * 指标后置过滤条件实体
 * <p>
 * 用于按当前行是否满足该条件来筛选数据。
 * 过滤条件包含：字段名、操作符（对应枚举 val）、右侧字段。
 */
public class PbdPostFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 左侧字段名
     */
    private String leftField;

    /**
     * 操作符，取值对应 {@link PbdPostFilterOperatorEnum#getVal()}
     * （等于 / 不等于 / 包含 / 不包含 / 开头是 / 结尾是）
     */
    private String operator;

    /**
     * 右侧字段名
     */
    private String rightField;

    public PbdPostFilter() {
    }

    /**
     * Takes, in order, the left field name, the operator code and the right field name; it does
     * not check that the fields exist or that the code is valid.
     */
    public PbdPostFilter(String leftField, String operator, String rightField) {
        this.leftField = leftField;
        this.operator = operator;
        this.rightField = rightField;
    }

    /**
     * 判断给定的一行是否满足该过滤条件。
     * 从 Row 中直接比较两个字段的值。
     *
     * @param row 当前行数据
     * @return true 表示满足条件（应当保留），false 表示不满足（应当移除）
     */
    public boolean matchRow(Row row) {
        Object leftVal = row.get(leftField);
        Object rightVal = row.get(rightField);
        // When fromVal yields null the row is kept, as it is for any operator the switch does not
        // handle.
        PbdPostFilterOperatorEnum op = PbdPostFilterOperatorEnum.fromVal(operator);
        if (op == null) {
            return true;
        }
        switch (op) {
            case EQUALS:
                // Objects.equals compares raw values, so two nulls match, while values of
                // different types, such as Integer 1 and Long 1, do not.
                return Objects.equals(leftVal, rightVal);
            case NOT_EQUALS:
                return !Objects.equals(leftVal, rightVal);
            case CONTAINS:
                // Text operators compare String.valueOf of each side, so non-string values match
                // by their text; for example, 123 contains 2.
                return stringOp(leftVal, rightVal, String::contains);
            case NOT_CONTAINS:
                // NOT_CONTAINS also returns false when either side is null, because stringOp
                // rejects nulls before the predicate runs. It is therefore not the exact inverse
                // of CONTAINS.
                return stringOp(leftVal, rightVal, (l, r) -> !l.contains(r));
            case STARTS_WITH:
                return stringOp(leftVal, rightVal, String::startsWith);
            case ENDS_WITH:
                return stringOp(leftVal, rightVal, String::endsWith);
            default:
                return true;
        }
    }

    /**
     * 字符串类操作（包含 / 不包含 / 开头是 / 结尾是）的通用实现
     */
    private static boolean stringOp(Object leftVal, Object rightVal, StringBiPredicate predicate) {
        // Null on either side fails every text operator.
        if (leftVal == null || rightVal == null) {
            return false;
        }
        return predicate.test(String.valueOf(leftVal), String.valueOf(rightVal));
    }

    /**
     * 字符串二元谓词接口
     */
    @FunctionalInterface
    private interface StringBiPredicate {
        boolean test(String left, String right);
    }

    public String getLeftField() {
        return leftField;
    }

    public void setLeftField(String leftField) {
        this.leftField = leftField;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getRightField() {
        return rightField;
    }

    public void setRightField(String rightField) {
        this.rightField = rightField;
    }
}
