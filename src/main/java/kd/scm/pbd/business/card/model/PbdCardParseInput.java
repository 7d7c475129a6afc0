/*
 * Carries the switches and data for parsing a card. Two flags choose whether option data and chart
 * data are produced, and three collections hold indicator dimension entries, indicators and chart
 * values. The collections start empty rather than null. Their getters return the live objects so
 * callers can fill them in place, while the setters replace the references without copying and
 * also accept null.
 */
package kd.scm.pbd.business.card.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.scm.pbd.business.indicator.model.PbdDimValue;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;

public class PbdCardParseInput implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 是否输出可选项相关数据，默认为true
     */
    private boolean outputOption = true;
    /**
     * 是否输出图表相关数据，默认为false
     */
    private boolean outputChartData = false;

    /**
     * Starts as an empty list so a caller that never sets it can iterate it without a null check.
     */
    private List<PbdIndicatorDimEntry> indicatorDimEntryList = new ArrayList<>();

    private List<PbdIndicator> indicatorList = new ArrayList<>();

    /**
     * Outer key is a dimension value combination; the inner map holds one value per Long key for
     * that combination.
     */
    private Map<PbdDimValue, Map<Long, Object>> chartDataMap = new HashMap<>();

    public Map<PbdDimValue, Map<Long, Object>> getChartDataMap() {
        return chartDataMap;
    }

    public void setChartDataMap(Map<PbdDimValue, Map<Long, Object>> chartDataMap) {
        this.chartDataMap = chartDataMap;
    }

    public boolean isOutputChartData() {
        return outputChartData;
    }

    public void setOutputChartData(boolean outputChartData) {
        this.outputChartData = outputChartData;
    }

    public boolean isOutputOption() {
        return outputOption;
    }

    public void setOutputOption(boolean outputOption) {
        this.outputOption = outputOption;
    }

    public List<PbdIndicatorDimEntry> getIndicatorDimEntryList() {
        return indicatorDimEntryList;
    }

    public void setIndicatorDimEntryList(List<PbdIndicatorDimEntry> indicatorDimEntryList) {
        this.indicatorDimEntryList = indicatorDimEntryList;
    }

    public List<PbdIndicator> getIndicatorList() {
        return indicatorList;
    }

    public void setIndicatorList(List<PbdIndicator> indicatorList) {
        this.indicatorList = indicatorList;
    }

}
