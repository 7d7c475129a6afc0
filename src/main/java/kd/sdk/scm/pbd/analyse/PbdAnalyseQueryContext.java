/*
 * Carries the state of one analysis query: input parameters, the query configs, and indicator
 * filters keyed per indicator and field. getIndicatorField walks each config, then its dimension
 * configs, then their items to gather an indicator's fields.
 */
package kd.sdk.scm.pbd.analyse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 分析查询上下文：查询参数、各查询配置，以及按"指标id + 字段"归集的指标过滤条件
 */
public class PbdAnalyseQueryContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 查询参数：查询条件属性 -> 值
     */
    private Map<String, Object> params = new HashMap<>();

    /**
     * 指标过滤条件：指标id + 字段 -> 过滤条件
     */
    private Map<String, QFilter> filterMap = new HashMap<>();

    private List<PbdQueryConfig> mcmQueryConfigs = new ArrayList<>();

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        // Stored as given, so null is accepted, and getParams then returns null.
        this.params = params;
    }

    public Map<String, QFilter> getFilterMap() {
        // Live map with no setter; filters are added by changing the map returned here.
        return filterMap;
    }

    public List<PbdQueryConfig> getMcmQueryConfigs() {
        return mcmQueryConfigs;
    }

    /**
     * The fields configured for the indicator across all query configs, in configuration order;
     * empty when none.
     */
    public Set<String> getIndicatorField(Long indicatorId) {
        // A LinkedHashSet drops a field repeated across configs but keeps the order in which
        // fields first appear: fields a and b from one config and b and c from another give a, b,
        // c.
        Set<String> fields = new LinkedHashSet<>();
        // A null id or config list returns an empty set, never null.
        if (indicatorId == null || mcmQueryConfigs == null) {
            return fields;
        }
        for (PbdQueryConfig config : mcmQueryConfigs) {
            // Null configs and configs without dimension configs are skipped.
            if (config == null || config.getMcmDimQueryConfigs() == null) {
                continue;
            }
            for (PbdDimQueryConfig dimQueryConfig : config.getMcmDimQueryConfigs()) {
                if (dimQueryConfig.getIndicatorId() != indicatorId || dimQueryConfig.getPbdQueryConfigItems() == null) {
                    continue;
                }
                for (PbdQueryConfigItem item : dimQueryConfig.getPbdQueryConfigItems()) {
                    fields.add(item.getField());
                }
            }
        }
        return fields;
    }
}
