/*
 * Holds one check item row of a monitoring scheme: the result used when the item hits and its
 * opposite result, each as a name and id pair, plus the result object format and a filter
 * condition in both JSON and readable form. It is a plain serializable bean with no logic.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;

/**
 * 监控方案检查项 实体
 */
public class PbdCheckItemEntry implements Serializable {
    /**
     * Changing this version breaks deserialization of previously serialized instances.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 检查项命中结果名称
     */
    private String resultName;
    /**
     * 检查项命中结果id
     */
    private Long resultId;
    /**
     * 检查项命中 相反 结果名称
     */
    private String invertedResultName;
    /**
     * 检查项命中 相反 结果id
     */
    private Long invertedResultId;
    /**
     * 检查结果对象格式
     */
    private String bizObject;
    /**
     * 检查结果过滤条件的描述，用于筛选符合条件的检查结果（JSON格式）
     */
    private String filterConditionJson;

    /**
     * 检查结果过滤条件的名称（人类可读描述）
     */
    private String filterConditionDesc;

    /**
     * Boxed Long ids stay null until set, so readers must allow for a missing hit or opposite
     * result.
     */
    public Long getInvertedResultId() {
        return invertedResultId;
    }

    public void setInvertedResultId(Long invertedResultId) {
        this.invertedResultId = invertedResultId;
    }

    public String getInvertedResultName() {
        return invertedResultName;
    }

    public void setInvertedResultName(String invertedResultName) {
        this.invertedResultName = invertedResultName;
    }

    public String getFilterConditionDesc() {
        return filterConditionDesc;
    }

    public void setFilterConditionDesc(String filterConditionDesc) {
        this.filterConditionDesc = filterConditionDesc;
    }

    public String getResultName() {
        return resultName;
    }

    public void setResultName(String resultName) {
        this.resultName = resultName;
    }

    public Long getResultId() {
        return resultId;
    }

    public void setResultId(Long resultId) {
        this.resultId = resultId;
    }

    public String getBizObject() {
        return bizObject;
    }

    public void setBizObject(String bizObject) {
        this.bizObject = bizObject;
    }

    /**
     * Stored as an opaque string; nothing here parses or validates the JSON.
     */
    public String getFilterConditionJson() {
        return filterConditionJson;
    }

    public void setFilterConditionJson(String filterConditionJson) {
        this.filterConditionJson = filterConditionJson;
    }
}
