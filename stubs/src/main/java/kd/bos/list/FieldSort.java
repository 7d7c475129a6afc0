// Stand-in for the platform's list sort item: a field name and its sort direction (a JSON bean).
package kd.bos.list;

import kd.bos.entity.filter.SortType;

public class FieldSort {

    private String fieldName;
    private SortType sortType;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public SortType getSortType() {
        return sortType;
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
    }
}
