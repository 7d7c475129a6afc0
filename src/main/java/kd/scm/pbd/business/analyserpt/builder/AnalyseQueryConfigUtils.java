/*
 * Builds query configs from filter setting rows and applies them to an analysis query context.
 * parseQueryConfig turns one row and its sub-entries into a config whose dimension entries group
 * field items by indicator, and attaches a filter chosen by type code or class name.
 * fillQueryCondition then hands each item of each config to that filter. replaceIndicatorFilter
 * merges the filters stored in the context into an indicator and, recursively, into its
 * sub-indicators.
 */
package kd.scm.pbd.business.analyserpt.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.scm.pbd.business.analyserpt.filter.PbdEndTimeQueryFilter;
import kd.scm.pbd.business.analyserpt.filter.PbdMultiBaseDataQueryFilter;
import kd.scm.pbd.business.analyserpt.filter.PbdStartTimeQueryFilter;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.sdk.scm.pbd.analyse.PbdAnalyseQueryContext;
import kd.sdk.scm.pbd.analyse.PbdDimQueryConfig;
import kd.sdk.scm.pbd.analyse.PbdQueryConfig;
import kd.sdk.scm.pbd.analyse.PbdQueryConfigItem;
import kd.sdk.scm.pbd.analyse.filter.AbstractPbdQueryFilter;

/**
 * @description 数据查询配置工具
 */
public class AnalyseQueryConfigUtils {

    /**
     * Holds one shared filter instance per built-in type code, created once at class load and
     * reused by every config with that code. The map is written only in the static block.
     */
    private static final Map<String, AbstractPbdQueryFilter> FILTER_MAP = new HashMap<>();

    static {
        FILTER_MAP.put("1", TypesContainer.createInstance(PbdMultiBaseDataQueryFilter.class));
        FILTER_MAP.put("2", TypesContainer.createInstance(PbdStartTimeQueryFilter.class));
        FILTER_MAP.put("3", TypesContainer.createInstance(PbdEndTimeQueryFilter.class));
    }

    /**
     * Throws even when reached by reflection, so the class is used only through its static
     * methods.
     */
    private AnalyseQueryConfigUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 获取数据查询配置
     */
    public static PbdQueryConfig parseQueryConfig(DynamicObject filterRow) {
        DynamicObjectCollection subentryentity = filterRow.getDynamicObjectCollection("subentryentity");
        PbdQueryConfig pbdQueryConfig = new PbdQueryConfig();
        String propertykey = filterRow.getString("propertykey");
        pbdQueryConfig.setQueryProperty(propertykey);
        pbdQueryConfig.setQueryClassName(filterRow.getString("filterclass"));
        String filtertype = filterRow.getString("filtertype");
        pbdQueryConfig.setQueryType(filtertype);
        // Must run after the type and class name are set, because it chooses the filter from them.
        setConfigQueryType(pbdQueryConfig);
        List<PbdDimQueryConfig> pbdDimQueryConfigs = pbdQueryConfig.getMcmDimQueryConfigs();
        if (pbdDimQueryConfigs == null) {
            pbdDimQueryConfigs = new ArrayList<>(1);
            pbdQueryConfig.setMcmDimQueryConfigs(pbdDimQueryConfigs);
        }
        Map<String, PbdDimQueryConfig> mcmDimQueryConfigMap = new HashMap<>(subentryentity.size());
        for (DynamicObject detail : subentryentity) {
            PbdDimQueryConfig pbdDimQueryConfig = new PbdDimQueryConfig();
            pbdDimQueryConfig.setIndicatorId(detail.getLong("indicator_id"));
            String groupKey = String.format("%s_%s_%s", pbdDimQueryConfig.getIndicatorId(), detail.getString("field"), propertykey);
            // Rows are grouped by indicator id, field and property key. The first row of a group
            // adds its new dim config to the list; later rows drop theirs and add items to the
            // existing one. Example with property key p: rows (10, org), (10, org) and (10, date)
            // give keys 10_org_p twice and 10_date_p once. That makes two dim configs, the first
            // with two items. The property key is the same for every row here, so groups differ
            // only by indicator and field.
            PbdDimQueryConfig dimQueryConfig = mcmDimQueryConfigMap.computeIfAbsent(groupKey, k -> {
                pbdQueryConfig.getMcmDimQueryConfigs().add(pbdDimQueryConfig);
                return pbdDimQueryConfig;
            });
            List<PbdQueryConfigItem> pbdQueryConfigItems = dimQueryConfig.getPbdQueryConfigItems();
            if (pbdQueryConfigItems == null) {
                pbdQueryConfigItems = new ArrayList<>(1);
                dimQueryConfig.setPbdQueryConfigItems(pbdQueryConfigItems);
            }
            PbdQueryConfigItem pbdQueryConfigItem = new PbdQueryConfigItem();
            pbdQueryConfigItem.setFieldName(detail.getString("fieldname"));
            pbdQueryConfigItem.setField(detail.getString("field"));
            pbdQueryConfigItems.add(pbdQueryConfigItem);
        }
        return pbdQueryConfig;
    }

    public static void setConfigQueryType(PbdQueryConfig config) {
        // The type code wins over the class name. Only an unknown code with a non-blank class name
        // creates a new instance by that name. With neither, the filter stays null and
        // fillQueryCondition skips the config.
        AbstractPbdQueryFilter iPbdQueryFilter = FILTER_MAP.get(config.getQueryType());
        if (iPbdQueryFilter == null && StringUtils.isNotBlank(config.getQueryClassName())) {
            iPbdQueryFilter = TypesContainer.createInstance(config.getQueryClassName());
        }
        config.setQueryFilter(iPbdQueryFilter);
    }

    /**
     * 设置控件过滤条件，需递归处理子指标
     *
     * @param pbdAnalyseQuery 数据
     * @param indicator       主题指标
     */
    public static void replaceIndicatorFilter(PbdAnalyseQueryContext pbdAnalyseQuery, PbdIndicator indicator) {
        if (indicator != null) {
            Set<String> fields = pbdAnalyseQuery.getIndicatorField(indicator.getId());
            // 查询指标维度
            for (String field : fields) {
                // The key is the indicator id followed directly by the field, so id 10 and field
                // org give 10org.
                QFilter qFilter = pbdAnalyseQuery.getFilterMap().get(indicator.getId() + field);
                if (qFilter == null) {
                    continue;
                }
                // 替换或者加入
                List<QFilter> oldFilters = indicator.getFilters();
                // In a non-empty list, every filter on the same property is replaced, not just the
                // first; if none matches, the new filter is appended. Either way the filter
                // condition JSON is then cleared. An empty list only gets the filter appended, and
                // a null list leaves the filter unused.
                if (oldFilters != null && oldFilters.size() > 0) {
                    boolean isMatch = false;
                    for (int i = 0; i < oldFilters.size(); i++) {
                        QFilter filter = oldFilters.get(i);
                        if (filter != null && filter.getProperty().equals(qFilter.getProperty())) {
                            oldFilters.set(i, qFilter);
                            isMatch = true;
                        }
                    }
                    if (!isMatch) {
                        oldFilters.add(qFilter);
                    }
                    indicator.setFilterConditionJson(null);
                } else if (oldFilters != null) {
                    oldFilters.add(qFilter);
                }
            }
            List<PbdIndicator> subIndicators = indicator.getSubIndicators();
            // Each sub-indicator is processed the same way, so the whole indicator tree gets the
            // context's filters.
            if (subIndicators != null && subIndicators.size() > 0) {
                for (PbdIndicator subIndicator : subIndicators) {
                    replaceIndicatorFilter(pbdAnalyseQuery, subIndicator);
                }
            }
        }
    }

    public static void fillQueryCondition(PbdAnalyseQueryContext pbdAnalyseQuery) {
        List<PbdQueryConfig> mcmQueryConfigs = pbdAnalyseQuery.getMcmQueryConfigs();
        Iterator<PbdQueryConfig> pbdQueryConfigIterator = mcmQueryConfigs.iterator();
        while (pbdQueryConfigIterator.hasNext()) {
            PbdQueryConfig pbdQueryConfig = pbdQueryConfigIterator.next();
            if (pbdQueryConfig != null) {
                List<PbdDimQueryConfig> dimQueryConfigs = pbdQueryConfig.getMcmDimQueryConfigs();
                for (PbdDimQueryConfig dimQueryConfig : dimQueryConfigs) {
                    // A config with no filter, or a dim config with no items, adds nothing to the
                    // query.
                    AbstractPbdQueryFilter queryFilter = pbdQueryConfig.getQueryFilter();
                    if (queryFilter != null) {
                        List<PbdQueryConfigItem> queryConfigItems = dimQueryConfig.getPbdQueryConfigItems();
                        if (queryConfigItems != null) {
                            for (PbdQueryConfigItem mcmQueryConfigItem : queryConfigItems) {
                                queryFilter.fillPbdQuery(pbdQueryConfig, dimQueryConfig, mcmQueryConfigItem, pbdAnalyseQuery);
                            }
                        }
                    }
                }
            }
        }
    }

}
