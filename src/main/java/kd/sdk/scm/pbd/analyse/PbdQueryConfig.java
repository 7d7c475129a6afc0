/*
 * Describes one query condition on the analysis panel: the form property it reads, an optional
 * filter class name and type, the filter that acts on it, and the indicators it affects. Each
 * PbdDimQueryConfig in the list names one indicator and its filtered fields, so a single condition
 * can reach several indicators. The whole object is serializable except for the filter instance.
 */
package kd.sdk.scm.pbd.analyse;

import java.io.Serializable;
import java.util.List;

import kd.sdk.scm.pbd.analyse.filter.AbstractPbdQueryFilter;

/**
 * 查询配置：一个查询条件属性、其过滤器及受影响的指标维度
 */
public class PbdQueryConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 查询条件属性（查询表单上的字段标识）
     */
    private String queryProperty;

    /**
     * 自定义过滤器类名
     */
    private String queryClassName;

    /**
     * 过滤类型
     */
    private String queryType;

    /**
     * Not serialized; it is resolved again from queryType and queryClassName.
     */
    private transient AbstractPbdQueryFilter queryFilter;

    /**
     * Null until set.
     */
    private List<PbdDimQueryConfig> mcmDimQueryConfigs;

    public String getQueryProperty() {
        return queryProperty;
    }

    public void setQueryProperty(String queryProperty) {
        this.queryProperty = queryProperty;
    }

    public String getQueryClassName() {
        return queryClassName;
    }

    public void setQueryClassName(String queryClassName) {
        this.queryClassName = queryClassName;
    }

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public AbstractPbdQueryFilter getQueryFilter() {
        return queryFilter;
    }

    /**
     * The filter may be null. The report test harness in this document sorts a null filter as
     * priority 0 and skips it when wrapping, so a config without a filter only takes part through
     * its dimension list.
     */
    public void setQueryFilter(AbstractPbdQueryFilter queryFilter) {
        this.queryFilter = queryFilter;
    }

    public List<PbdDimQueryConfig> getMcmDimQueryConfigs() {
        return mcmDimQueryConfigs;
    }

    public void setMcmDimQueryConfigs(List<PbdDimQueryConfig> mcmDimQueryConfigs) {
        this.mcmDimQueryConfigs = mcmDimQueryConfigs;
    }
}
