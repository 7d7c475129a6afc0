/*
 * Base class for analysis query filters in which every hook is an empty method, so a subclass
 * overrides only the steps it needs and inherits no-ops for the rest.
 */
package kd.sdk.scm.pbd.analyse.filter;

import kd.bos.entity.datamodel.IDataModel;
import kd.sdk.scm.pbd.analyse.PbdAnalyseQueryContext;
import kd.sdk.scm.pbd.analyse.PbdDimQueryConfig;
import kd.sdk.scm.pbd.analyse.PbdQueryConfig;
import kd.sdk.scm.pbd.analyse.PbdQueryConfigItem;

/**
 * 分析查询过滤器基类。每个环节默认什么都不做，子类按需覆盖。
 * <ul>
 *   <li>wrapPbdAnalyseQuery：把查询表单上的值写入查询参数</li>
 *   <li>fillPbdAnalyseQueryIndicatorFilter：由查询参数生成指标过滤条件</li>
 *   <li>resetPbdAnalyseQuery：由查询参数恢复查询表单上的值</li>
 * </ul>
 */
public abstract class AbstractPbdQueryFilter {

    public AbstractPbdQueryFilter() {
    }

    public void wrapPbdAnalyseQuery(PbdAnalyseQueryContext query, PbdQueryConfig config, IDataModel model) {
    }

    public void fillPbdAnalyseQueryIndicatorFilter(PbdQueryConfig config, PbdDimQueryConfig dimQueryConfig,
            PbdQueryConfigItem item, PbdAnalyseQueryContext query) {
    }

    public void resetPbdAnalyseQuery(PbdAnalyseQueryContext query, PbdQueryConfig config, IDataModel model) {
    }

    /**
     * Filters run in ascending priority.
     */
    public int getPriority() {
        // Every filter has priority 0 unless it overrides this. List.sort is stable, so after
        // sorting by priority, configs with equal priority keep their original row order.
        return 0;
    }

    /**
     * 填充指标查询条件
     */
    public void fillPbdQuery(PbdQueryConfig config, PbdDimQueryConfig dimQueryConfig, PbdQueryConfigItem item,
            PbdAnalyseQueryContext query) {
        // This method only delegates to fillPbdAnalyseQueryIndicatorFilter, so overriding either
        // method changes the fill step. An override of fillPbdQuery that does not call super skips
        // the indicator hook entirely.
        fillPbdAnalyseQueryIndicatorFilter(config, dimQueryConfig, item, query);
    }
}
