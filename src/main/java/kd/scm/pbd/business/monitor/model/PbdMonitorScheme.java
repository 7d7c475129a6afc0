/*
 * Holds one monitoring scheme's settings in memory: its id, the form id of the business object it
 * checks, a risk-level scoring reference, an assessment method, the JSON filter grid, an AI
 * switch, a code, a validity period, and the entries that pair check items with weights.
 * getBizFilter combines the form id and the filter grid through the indicator model builder into a
 * query filter, so both must be set before it is called. Setters store values as given, except the
 * validity setter, which clamps.
 */
package kd.scm.pbd.business.monitor.model;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;

public class PbdMonitorScheme {

    private Long id;
    private String bizObjectFormId;
    private Long risklevelscoreid;
    private String assessmentmethod;
    private List<PbdMonitorSchemeEntry> monitorSchemeEntryList;
    private String filterGrid;
    private boolean openAI; // 是否启用AI
    private String number; // 检查方案编码
    private int validityDays; // 方案有效期（天），负数按0处理

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getValidityDays() {
        return validityDays;
    }

    public void setValidityDays(int validityDays) {
        // Math.max clamps the value: -7 becomes 0, 0 stays 0 and 30 stays 30, so getValidityDays
        // never returns a negative number.
        this.validityDays = Math.max(validityDays, 0);
    }

    public boolean isOpenAI() {
        return openAI;
    }

    public void setOpenAI(boolean openAI) {
        this.openAI = openAI;
    }

    public String getFilterGrid() {
        return filterGrid;
    }

    public void setFilterGrid(String filterGrid) {
        this.filterGrid = filterGrid;
    }

    /**
     * 按方案的过滤条件构建业务对象的QFilter
     * @return 当前方案对当前业务对象的QFilter
     */
    public QFilter getBizFilter() {
        // A new builder is created on every call, so the filter reflects the bizObjectFormId and
        // filterGrid held at call time and nothing is cached between calls.
        return new PbdIndicatorModelBuilder().buildFilterByJson(bizObjectFormId, filterGrid);
    }

    public Long getRisklevelscoreid() {
        return risklevelscoreid;
    }

    public void setRisklevelscoreid(Long risklevelscoreid) {
        this.risklevelscoreid = risklevelscoreid;
    }

    public String getAssessmentmethod() {
        return assessmentmethod;
    }

    public void setAssessmentmethod(String assessmentmethod) {
        this.assessmentmethod = assessmentmethod;
    }

    public String getBizObjectFormId() {
        return bizObjectFormId;
    }

    public void setBizObjectFormId(String bizObjectFormId) {
        this.bizObjectFormId = bizObjectFormId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<PbdMonitorSchemeEntry> getMonitorSchemeEntryList() {
        return monitorSchemeEntryList;
    }

    public void setMonitorSchemeEntryList(List<PbdMonitorSchemeEntry> monitorSchemeEntryList) {
        // The list is stored by reference, so later changes the caller makes to it show through
        // getMonitorSchemeEntryList.
        this.monitorSchemeEntryList = monitorSchemeEntryList;
    }

    @Override
    public String toString() {
        return "PbdMonitorScheme{" +
                "id=" + id +
                ", bizObjectFormId='" + bizObjectFormId + '\'' +
                ", risklevelscoreid=" + risklevelscoreid +
                ", assessmentmethod='" + assessmentmethod + '\'' +
                ", monitorSchemeEntryList=" + monitorSchemeEntryList +
                ", filterGrid='" + filterGrid + '\'' +
                ", openAI=" + openAI +
                ", validityDays=" + validityDays +
                '}';
    }
}
