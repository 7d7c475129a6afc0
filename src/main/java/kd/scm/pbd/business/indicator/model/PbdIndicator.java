/*
 * Describes one indicator definition: its identity, the form it runs on, how it is calculated
 * (method, plugin, formula), how many rows are taken and in what order, its dimension entries,
 * filters, post filters, result range and result type. Composite indicators hold their
 * sub-indicators as further PbdIndicator instances, so a definition forms a tree. List fields
 * start as empty ArrayLists, but setters accept any list, including null, and getters hand back
 * the live list, so adding to getFilters() changes this object. PbdIndicatorResult.filterByRange
 * reads from and to as result bounds.
 */
package kd.scm.pbd.business.indicator.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.list.FieldSort;
import kd.bos.orm.query.QFilter;

/**
 * 指标实体
 */
public class PbdIndicator implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long  id;
    private String name;
    /**
     * 指标编码
     */
    private String number;
    /**
     * 指标使用对象(表单)ID
     */
    private String bizObjectFormId;

    /**
     * The indicator kind is kept as a raw String, so nothing here checks it against the codes in
     * PbdIndicatorTypeEnum.
     */
    private String type;

    /**
     * The calculation method is also a plain String code, with no enum lookup in this class.
     */
    private String calMethod;




    /**
     * Name of a plugin used for calculation; this is only a string, and nothing here loads or
     * resolves it.
     */
    private String pluginName;

    /**
     * 计算公式
     */
    private String         calformula;
    /**
     * 计算公式描述
     */
    private String calformulDesc;
    /**
     * 指标输出
     */
    private String output;
    /**
     * 取数量
     */
    private int maxReturnData;
    /**
     * 取数方式
     */
    private String orderbys;


    /**
     * 多排序
     */
    private List<FieldSort> fieldSorts = new ArrayList<>();

    /**
     * 基础指标维度配置
     */
    private List<PbdIndicatorDimEntry> indicatorDimEntryList = new ArrayList<>();

    /**
     * 区间范围
     */
    private Object from;

    /**
     * getTo and setTo sit above the to field they use. from and to are plain Objects, compared
     * only when filterByRange finds them Comparable and of exactly the result's class.
     */
    public Object getTo() {
        return to;
    }

    public void setTo(Object to) {
        this.to = to;
    }

    public Object getFrom() {
        return from;
    }

    public void setFrom(Object from) {
        this.from = from;
    }

    /**
     * 区间范围
     */
    private Object to;

    /**
     * QFilter objects for loading data. This list is kept apart from _filterJsons and
     * filterConditionJson, and this class does nothing to keep the three in step.
     */
    private List<QFilter> filters = new ArrayList<>();

    private String filterConditionJson;

    /**
     * String forms of filters, reached through the underscore-named get_filterJsons and
     * set_filterJsons.
     */
    private List<String> _filterJsons = new ArrayList<>();

    /**
     * A string code. If it holds a PbdResultTypeEnum code, PbdResultTypeEnum.fromVal turns it into
     * the enum, while null or unknown codes give null.
     */
    private String resulttype;

    /**
     * Copied into each PbdIndicatorResult by setIndicatorInfo together with id, name and number.
     */
    private String resultSuffix;

    public List<FieldSort> getFieldSorts() {
        return fieldSorts;
    }

    public void setFieldSorts(List<FieldSort> fieldSorts) {
        this.fieldSorts = fieldSorts;
    }

    public String getResulttype() {
        return resulttype;
    }

    public void setResulttype(String resulttype) {
        this.resulttype = resulttype;
    }

    public String getResultSuffix() {
        return resultSuffix;
    }

    public void setResultSuffix(String resultSuffix) {
        this.resultSuffix = resultSuffix;
    }

    /**
     * 后置过滤条件列表
     */
    private List<PbdPostFilter> postFilters = new ArrayList<>();

    public List<PbdPostFilter> getPostFilters() {
        return postFilters;
    }

    public void setPostFilters(List<PbdPostFilter> postFilters) {
        this.postFilters = postFilters;
    }

    /**
     * 复合指标选择的子指标
     */
    private List<PbdIndicator> subIndicators = new ArrayList<>();

    public String getCalMethod() {
        return calMethod;
    }

    public void setCalMethod(String calMethod) {
        this.calMethod = calMethod;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getCalformulDesc() {
        return calformulDesc;
    }

    public void setCalformulDesc(String calformulDesc) {
        this.calformulDesc = calformulDesc;
    }

    public List<String> get_filterJsons() {
        return _filterJsons;
    }

    public void set_filterJsons(List<String> _filterJsons) {
        this._filterJsons = _filterJsons;
    }

    public String getFilterConditionJson() {
        return filterConditionJson;
    }

    public void setFilterConditionJson(String filterConditionJson) {
        this.filterConditionJson = filterConditionJson;
    }

    /**
     * maxReturnData is a primitive int, so it reads 0 until set and can never be null, unlike the
     * boxed id.
     */
    public int getMaxReturnData() {

        return maxReturnData;
    }

    public void setMaxReturnData(int maxReturnData) {
        this.maxReturnData = maxReturnData;
    }

    /**
     * This sort string is held apart from fieldSorts, and the two are not merged in this class.
     */
    public String getOrderbys() {
        return orderbys;
    }

    public void setOrderbys(String orderbys) {
        this.orderbys = orderbys;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public List<PbdIndicator> getSubIndicators() {
        return subIndicators;
    }

    public void setSubIndicators(List<PbdIndicator> subIndicators) {
        this.subIndicators = subIndicators;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<PbdIndicatorDimEntry> getIndicatorDimEntryList() {
        return indicatorDimEntryList;
    }

    public void setIndicatorDimEntryList(List<PbdIndicatorDimEntry> indicatorDimEntryList) {
        this.indicatorDimEntryList = indicatorDimEntryList;
    }

    public String getBizObjectFormId() {
        return bizObjectFormId;
    }

    public void setBizObjectFormId(String bizObjectFormId) {
        this.bizObjectFormId = bizObjectFormId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCalformula() {
        return calformula;
    }

    public void setCalformula(String calformula) {
        this.calformula = calformula;
    }
}
