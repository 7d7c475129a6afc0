/*
 * Pairs an indicator field key with its display name and forms the leaf of PbdQueryConfig,
 * PbdDimQueryConfig and PbdQueryConfigItem; both strings stay null until set.
 */
package kd.sdk.scm.pbd.analyse;

import java.io.Serializable;

/**
 * 查询配置项：指标上被过滤的字段及其名称
 */
public class PbdQueryConfigItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 指标字段
     */
    private String field;

    /**
     * 字段名称
     */
    private String fieldName;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
