/*
 * Carries one filter row of an indicator dimension: a field name, its value, the form it applies
 * to, and the filter in three forms, which are a QFilter object, a serialized string and a
 * condition JSON. None of these is derived from another here, so each is set separately by whoever
 * builds the entry. The class is Serializable, and QFilter is held as a field, so the whole entry
 * travels together when serialized.
 */
package kd.scm.pbd.business.indicator.model;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;

/**
 * 指标维度配置过滤子表
 */
public class PbdDimFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object value;

    private String name;

    private String formId;

    /**
     * 生成的过滤器
     */
    private QFilter filter;

    /**
     * Kept as a String beside the QFilter, never computed from it. It is reached only through the
     * underscore-named accessors below.
     */
    private String _filterSerial;

    private String filterConditionJson;

    public String get_filterSerial() {
        return _filterSerial;
    }

    public void set_filterSerial(String _filterSerial) {
        this._filterSerial = _filterSerial;
    }

    public String getFilterConditionJson() {
        return filterConditionJson;
    }

    public void setFilterConditionJson(String filterConditionJson) {
        this.filterConditionJson = filterConditionJson;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public QFilter getFilter() {
        return filter;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
