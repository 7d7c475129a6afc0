// Stand-in for the platform's filter condition row: "[(] field compare values [)]" and the logic to the next row.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** logic: "0"/"AND" joins with the next row by AND (the default), "1"/"OR" by OR; brackets hold "(" / ")" chars. */
public class SimpleFilterRow {

    private String id;
    private String leftBracket;
    private String compareType;
    private String fieldName;
    private String rightBracket;
    private String logic;
    private List<FilterValue> value = new ArrayList<>();

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(String id, String leftBracket, String compareType, String fieldName, String rightBracket,
            String logic, List<FilterValue> value) {
        this.id = id;
        this.leftBracket = leftBracket;
        this.compareType = compareType;
        this.fieldName = fieldName;
        this.rightBracket = rightBracket;
        this.logic = logic;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }
}
