/*
 * Holds one mapping entry of a dimension: the mapped field, the code and id of the business object
 * it maps to, and the names of related fields. Both the initializer and the setter keep the
 * related-field list non-null, while the three strings stay null until set.
 */
package kd.scm.pbd.business.indicator.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 维度映射分录（pbd_dim.entryentity）
 */
public class PbdDimEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 映射字段
     */
    private String field;

    /**
     * 映射业务对象编码
     */
    private String formId;

    /**
     * 映射业务对象id
     */
    private String formPk;

    /**
     * 关联字段
     */
    private List<String> relatedFields = new ArrayList<>();

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormPk() {
        return formPk;
    }

    public void setFormPk(String formPk) {
        this.formPk = formPk;
    }

    /**
     * Never null and mutable; callers add to it directly.
     */
    public List<String> getRelatedFields() {
        return relatedFields;
    }

    public void setRelatedFields(List<String> relatedFields) {
        // Null becomes a fresh empty list; a non-null list is kept as given, so the caller and
        // this entry share it.
        this.relatedFields = relatedFields != null ? relatedFields : new ArrayList<>();
    }
}
