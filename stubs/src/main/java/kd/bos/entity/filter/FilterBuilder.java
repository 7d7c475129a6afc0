// Stand-in for the platform's filter builder: turns a stored filter condition into a QFilter on the form's fields.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.ExprParser;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateProp;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Conv;

/**
 * Rows are joined in order with their logic, brackets respected, AND before OR. LIKE means "contains" unless the
 * value holds a %; BETWEEN takes two values (>= first and <= second); values of date fields become dates.
 */
public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        StringBuilder text = new StringBuilder();
        Map<String, Object> params = new HashMap<>();
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            text.append(brackets(row.getLeftBracket(), '(')).append('(')
                    .append(condition(row, params)).append(')').append(brackets(row.getRightBracket(), ')'));
            if (i < rows.size() - 1) {
                String logic = row.getLogic() == null ? "" : row.getLogic().trim();
                text.append("1".equals(logic) || "or".equalsIgnoreCase(logic) ? " OR " : " AND ");
            }
        }
        filter = text.length() == 0 ? null : ExprParser.parse(text.toString(), params);
    }

    private static String brackets(String s, char c) {
        return s == null ? "" : s.replaceAll("[^" + (c == '(' ? "(" : ")") + "]", "");
    }

    private String condition(SimpleFilterRow row, Map<String, Object> params) {
        String field = row.getFieldName();
        List<Object> values = new ArrayList<>();
        boolean date = entityType != null && entityType.findProperty(field) instanceof DateProp;
        for (FilterValue fv : row.getValue() == null ? new ArrayList<FilterValue>() : row.getValue()) {
            for (Object v : QFilter.asList(fv == null ? null : fv.getValue())) {
                values.add(date && v != null ? Conv.toDate(v) : v);
            }
        }
        CompareTypeEnum type = CompareTypeEnum.valueOf(row.getCompareType());
        switch (type) {
            case IN:
            case NOT_IN:
                return field + (type == CompareTypeEnum.IN ? " in (" : " not in (") + param(params, values) + ")";
            case LIKE:
                String text = Conv.toStr(value(values, 0));
                return field + " like " + param(params, text != null && !text.contains("%") ? "%" + text + "%" : text);
            case BETWEEN:
                return field + " >= " + param(params, value(values, 0)) + " AND " + field + " <= "
                        + param(params, value(values, 1));
            case IS_NULL:
                return field + " is null";
            case IS_NOT_NULL:
                return field + " is not null";
            default:
                String op = type == CompareTypeEnum.EQUAL ? "=" : type == CompareTypeEnum.NOT_EQUAL ? "!="
                        : type == CompareTypeEnum.GT ? ">" : type == CompareTypeEnum.GE ? ">="
                        : type == CompareTypeEnum.LT ? "<" : "<=";
                return field + " " + op + " " + param(params, value(values, 0));
        }
    }

    private static Object value(List<Object> values, int i) {
        return i < values.size() ? values.get(i) : null;
    }

    private static String param(Map<String, Object> params, Object value) {
        String name = "__p" + params.size();
        params.put(name, value);
        return name;
    }

    /** The built filter, or null when the condition has no rows. */
    public QFilter getQFilter() {
        return filter;
    }

    public List<QFilter> getQFilters() {
        List<QFilter> res = new ArrayList<>();
        if (filter != null) {
            res.add(filter);
        }
        return res;
    }

    public String getFilterString() {
        return filter == null ? null : filter.toString();
    }
}
