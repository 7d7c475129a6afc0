// Stand-in for the platform's filter condition: the rows of a stored filter grid (a JSON bean).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    public void addFilterRow(SimpleFilterRow row) {
        filterRow.add(row);
    }
}
