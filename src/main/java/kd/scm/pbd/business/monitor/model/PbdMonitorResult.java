/*
 * Serializable outcome of running a monitor scheme against one target object. It holds the target
 * id and number, the scheme id, a total score, a risk level and its score. It also holds four
 * detail lists: rows per check item and dimension value, relation rows, per-item counts and
 * per-dimension-value counts. The lists start empty and their getters return the live lists, so
 * builders append rows in place. No method derives the totals from the rows; itemscore, risklevel
 * and risklevelscore hold whatever was set.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 监控方案检测结果
 */
public class PbdMonitorResult implements Serializable {

    /**
     * Fixed version id; changing it breaks deserialization of stored results.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 检测对象id
     */
    private Object targetObjectId;

    /**
     * 检测对象number
     */
    private String targetObjectNumber;

    /**
     * 检测方案标识
     */
    private Long schemeId;

    /**
     * 总得分
     */
    private BigDecimal itemscore;

    /**
     * 风险等级
     */
    private Long risklevel;

    /**
     * These accessors sit above the risklevelscore field they use; the value is a Long and reads
     * null until set.
     */
    public Long getRisklevelscore() {
        return risklevelscore;
    }

    public void setRisklevelscore(Long risklevelscore) {
        this.risklevelscore = risklevelscore;
    }

    /**
     *
     * 预警等级分数
     */
    private Long risklevelscore;

    /**
     * 检测结果行
     */
    private List<PbdMonitorResultEntry> monitorResultEntryList = new ArrayList<>();

    /**
     * 检测结果关联关系结果
     */
    private List<PbdMonitorResultResEntry> monitorResultResEntryList = new ArrayList<>();

    /**
     * 检测项目统计结果
     */
    private List<PbdMonitorResultItemEntry> monitorResultItemEntryList = new ArrayList<>();

    /**
     * 维度汇总结果
     */
    private List<PbdMonitorResultDimValueEntry> monitorResultDimValueEntryList = new ArrayList<>();

    /**
     * Typed Object so any id type fits; it must be serializable for the result to serialize.
     */
    public Object getTargetObjectId() {
        return targetObjectId;
    }

    public void setTargetObjectId(Object targetObjectId) {
        this.targetObjectId = targetObjectId;
    }

    /**
     * Returns the live list; appending here adds per-dimension-value rows to this result.
     */
    public List<PbdMonitorResultDimValueEntry> getMonitorResultDimValueEntryList() {
        return monitorResultDimValueEntryList;
    }

    public void setMonitorResultDimValueEntryList(List<PbdMonitorResultDimValueEntry> monitorResultDimValueEntryList) {
        this.monitorResultDimValueEntryList = monitorResultDimValueEntryList;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public List<PbdMonitorResultEntry> getMonitorResultEntryList() {
        return monitorResultEntryList;
    }

    public void setMonitorResultEntryList(List<PbdMonitorResultEntry> monitorResultEntryList) {
        this.monitorResultEntryList = monitorResultEntryList;
    }

    public List<PbdMonitorResultResEntry> getMonitorResultResEntryList() {
        return monitorResultResEntryList;
    }

    public void setMonitorResultResEntryList(List<PbdMonitorResultResEntry> monitorResultResEntryList) {
        this.monitorResultResEntryList = monitorResultResEntryList;
    }

    public List<PbdMonitorResultItemEntry> getMonitorResultItemEntryList() {
        return monitorResultItemEntryList;
    }

    public void setMonitorResultItemEntryList(List<PbdMonitorResultItemEntry> monitorResultItemEntryList) {
        this.monitorResultItemEntryList = monitorResultItemEntryList;
    }

    public String getTargetObjectNumber() {
        return targetObjectNumber;
    }

    public void setTargetObjectNumber(String targetObjectNumber) {
        this.targetObjectNumber = targetObjectNumber;
    }

    /**
     * Total score; each PbdMonitorResultEntry also has an itemscore, but nothing here sums them
     * into this field.
     */
    public BigDecimal getItemscore() {
        return itemscore;
    }

    public void setItemscore(BigDecimal itemscore) {
        this.itemscore = itemscore;
    }

    /**
     * Boxed Long, null until set, unlike the primitive risklevelid in PbdMonitorResDisplayModel.
     */
    public Long getRisklevel() {
        return risklevel;
    }

    public void setRisklevel(Long risklevel) {
        this.risklevel = risklevel;
    }
}
