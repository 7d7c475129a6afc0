/*
 * Holds the result of parsing a card's data question: dimension values, indicator results per
 * dimension range, trend chart data and per-indicator averages. PbdCardModelBuilder converts it to
 * and from JSON with fastjson and processes the filters of each entry in indicatorList on the way.
 * indicatorList and indicatorDimEntryList have no default, so they stay null when the JSON lacks
 * them.
 */
package kd.scm.pbd.business.card.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.scm.pbd.business.indicator.model.PbdDimValue;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;

/**
 * @Description 看板数据问题解析后的数据实体
 */
public class PbdCardOptionData implements Serializable {
    private static final long serialVersionUID = 1L;

    // 维度值信息集合
    private List<PbdDimValue> dimValues = new ArrayList<>();
    // 维度范围对应指标结果信息集合
    private List<List<Object>> indicatorIdsList = new ArrayList<>();
    // 指标维度组合编码信息
    private List<PbdIndicatorDimEntry> indicatorDimEntryList;
    // 调用指标分析模块插件所需指标参数
    private List<PbdIndicator> indicatorList;
    // 指标维度范围对应指标结果数据
    private Map<String, Object> option;
    // 趋势数据分组及对应的指标结果数据
    private Map<PbdDimValue, Map<Long, Object>> chartDataMap;
    // 指标id和平均值信息
    private Map<Long, Object> headChartData = new LinkedHashMap<>();

    /**
     * Starts as a LinkedHashMap, so indicator ids keep the order in which they were put in.
     */
    public Map<Long, Object> getHeadChartData() {
        return headChartData;
    }

    public void setHeadChartData(Map<Long, Object> headChartData) {
        this.headChartData = headChartData;
    }

    /**
     * Keys are dimension value objects, so lookups depend on how PbdDimValue defines equality.
     */
    public Map<PbdDimValue, Map<Long, Object>> getChartDataMap() {
        return chartDataMap;
    }

    public void setChartDataMap(Map<PbdDimValue, Map<Long, Object>> chartDataMap) {
        this.chartDataMap = chartDataMap;
    }

    /**
     * Both parseCardOptionDataJson and cardOptionDataToJson loop over this list without a null
     * check, so it must be set before either is called.
     */
    public List<PbdIndicator> getIndicatorList() {
        return indicatorList;
    }

    public void setIndicatorList(List<PbdIndicator> indicatorList) {
        this.indicatorList = indicatorList;
    }

    public List<PbdIndicatorDimEntry> getIndicatorDimEntryList() {
        return indicatorDimEntryList;
    }

    public void setIndicatorDimEntryList(List<PbdIndicatorDimEntry> indicatorDimEntryList) {
        this.indicatorDimEntryList = indicatorDimEntryList;
    }

    public List<PbdDimValue> getDimValues() {
        return dimValues;
    }

    public void setDimValues(List<PbdDimValue> dimValues) {
        this.dimValues = dimValues;
    }

    public List<List<Object>> getIndicatorIdsList() {
        return indicatorIdsList;
    }

    public void setIndicatorIdsList(List<List<Object>> indicatorIdsList) {
        this.indicatorIdsList = indicatorIdsList;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public void setOption(Map<String, Object> option) {
        this.option = option;
    }
}
