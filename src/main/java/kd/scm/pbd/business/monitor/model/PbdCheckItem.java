/*
 * Holds one risk monitoring item: identity, assessment method, risk-level scoring standard, the
 * monitored dimension, item type, ordered indicator ids with their per-indicator sub-score
 * standards, the check entries, and the weight taken from the monitoring scheme. Both lists start
 * empty and never turn null, whereas the dimension, the sub-score map and the weight are null
 * until set. toString prints the scalar fields and the indicator ids, but not the dimension,
 * plugin name, sub-score map or entries.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.scm.pbd.business.indicator.model.PbdDim;

/**
 * 风险监控项（pbd_check_item）
 */
public class PbdCheckItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so an unset id is null rather than 0.
     */
    private Long id;

    private String name;

    private String number;

    private String pluginName;

    /**
     * 评估方法，取值对应 {@link PbdAssessmentMethodEnum#getVal()}
     */
    private String assessmentmethod;

    /**
     * 风险等级评分标准id
     */
    private Long risklevelscoreid;

    /**
     * 监控维度
     */
    private PbdDim dim;

    /**
     * 监控项类型，取值对应 {@link PbdCheckItemTypeEnum#getVal()}
     */
    private String type;

    /**
     * 指标id，按分录顺序
     */
    private List<Long> indicatorIds = new ArrayList<>();

    /**
     * 指标id -> 分项评分标准；规则组合时为null
     */
    private Map<Long, List<PbdSubScoreStandardEntry>> subScoreStandardMap;

    /**
     * The item's check entries, kept non-null by the initializer and the setter.
     */
    private List<PbdCheckItemEntry> checkEntryList = new ArrayList<>();

    /**
     * 监控项权重（取自监控方案分录）
     */
    private BigDecimal checkitemweight;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getAssessmentmethod() {
        return assessmentmethod;
    }

    public void setAssessmentmethod(String assessmentmethod) {
        this.assessmentmethod = assessmentmethod;
    }

    public Long getRisklevelscoreid() {
        return risklevelscoreid;
    }

    public void setRisklevelscoreid(Long risklevelscoreid) {
        this.risklevelscoreid = risklevelscoreid;
    }

    public PbdDim getDim() {
        return dim;
    }

    public void setDim(PbdDim dim) {
        this.dim = dim;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Never null and mutable; the builder adds to it directly.
     */
    public List<Long> getIndicatorIds() {
        return indicatorIds;
    }

    public Map<Long, List<PbdSubScoreStandardEntry>> getSubScoreStandardMap() {
        // Unlike the lists this map has no default, so callers must handle null before looking up
        // an indicator's standards.
        return subScoreStandardMap;
    }

    public void setSubScoreStandardMap(Map<Long, List<PbdSubScoreStandardEntry>> subScoreStandardMap) {
        this.subScoreStandardMap = subScoreStandardMap;
    }

    /**
     * Never null; setting null leaves an empty list.
     */
    public List<PbdCheckItemEntry> getCheckEntryList() {
        return checkEntryList;
    }

    public void setCheckEntryList(List<PbdCheckItemEntry> checkEntryList) {
        // Keeps the given list itself, not a copy.
        this.checkEntryList = checkEntryList != null ? checkEntryList : new ArrayList<>();
    }

    public BigDecimal getCheckitemweight() {
        return checkitemweight;
    }

    public void setCheckitemweight(BigDecimal checkitemweight) {
        // BigDecimal keeps a decimal weight exact; the value is null until set.
        this.checkitemweight = checkitemweight;
    }

    @Override
    public String toString() {
        // String concatenation prints "null" for unset fields and the list's own form for the ids,
        // e.g. indicatorIds=[1, 2].
        return "PbdCheckItem{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", type='" + type + '\'' +
                ", assessmentmethod='" + assessmentmethod + '\'' +
                ", risklevelscoreid=" + risklevelscoreid +
                ", indicatorIds=" + indicatorIds +
                ", checkitemweight=" + checkitemweight +
                '}';
    }
}
