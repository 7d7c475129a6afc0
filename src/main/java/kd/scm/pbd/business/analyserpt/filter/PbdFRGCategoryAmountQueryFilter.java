/*
 * Pre-queries purchase orders so that only entries whose material category's summed amount falls
 * inside the amountfrom–amountto range (in units of 10000) reach the analysis. The work runs only
 * for the last query config in the context. It first lets every other config's filter fill the
 * shared filter map. It then ANDs the entries for the first dim's indicator with billstatus "C"
 * and joins order entries with category details by material. Finally it groups by category and
 * stores the entry ids of in-range categories under "<property>-filter". The fill step turns those
 * ids into an "in" filter.
 */
package kd.scm.pbd.business.analyserpt.filter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.business.indicator.service.impl.PbdDimSplitByMaterialCategoryService;
import kd.scm.pbd.common.helper.PbdMaterialStandardHelper;
import kd.sdk.scm.pbd.analyse.PbdAnalyseQueryContext;
import kd.sdk.scm.pbd.analyse.PbdDimQueryConfig;
import kd.sdk.scm.pbd.analyse.PbdQueryConfig;
import kd.sdk.scm.pbd.analyse.PbdQueryConfigItem;
import kd.sdk.scm.pbd.analyse.filter.AbstractPbdQueryFilter;

/**
 * 品类金额
 *
 */
public class PbdFRGCategoryAmountQueryFilter extends PbdPreExecuteQueryFilter {

    private static final Log log = LogFactory.getLog(PbdFRGCategoryAmountQueryFilter.class);


    @Override
    public void wrapPbdAnalyseQuery(PbdAnalyseQueryContext query, PbdQueryConfig config, IDataModel model) {
        // 查询条件组装
        Map<String, Object> params = query.getParams();
        // Without params the method returns before logging.
        if (params == null) {
            return;
        }
        // For any config that is not the last one in the context's list, only the params are
        // logged.
        if (testLastFilter(query, config)) {
            BigDecimal amountfrom = model.getDataEntity().getBigDecimal("amountfrom");
            BigDecimal amountto = model.getDataEntity().getBigDecimal("amountto");

            List<PbdQueryConfig> mcmQueryConfigs = query.getMcmQueryConfigs();

            for (PbdQueryConfig mcmQueryConfig : mcmQueryConfigs) {
                AbstractPbdQueryFilter queryFilter = mcmQueryConfig.getQueryFilter();
                // Each other config's filter fills its dim items here, so the filter map holds
                // their conditions before it is read below. Filters of this type are skipped so
                // the method does not run them again.
                if (queryFilter != null && !(queryFilter instanceof PbdFRGCategoryAmountQueryFilter)) {
                    List<PbdDimQueryConfig> mcmDimQueryConfigs = mcmQueryConfig.getMcmDimQueryConfigs();
                    for (PbdDimQueryConfig mcmDimQueryConfig : mcmDimQueryConfigs) {
                        List<PbdQueryConfigItem> pbdQueryConfigItems = mcmDimQueryConfig.getPbdQueryConfigItems();
                        for (PbdQueryConfigItem pbdQueryConfigItem : pbdQueryConfigItems) {
                            queryFilter.fillPbdQuery(mcmQueryConfig, mcmDimQueryConfig, pbdQueryConfigItem, query);
                        }
                    }
                }
            }

            List<PbdDimQueryConfig> mcmDimQueryConfigs = config.getMcmDimQueryConfigs();
            // With no dim configs, no pre-query runs and no "-filter" param is stored.
            if (!mcmDimQueryConfigs.isEmpty()) {

                // Only the first dim config's indicator is used, the same one getMaxReturnData
                // reads its row cap from.
                PbdDimQueryConfig pbdDimQueryConfig = mcmDimQueryConfigs.get(0);

                long indicatorId = pbdDimQueryConfig.getIndicatorId();

                Set<String> fields = query.getIndicatorField(indicatorId);

                Map<String, QFilter> filterMap = query.getFilterMap();

                // The "1 = 1" seed lets filters be ANDed on even when none exist for the
                // indicator's fields.
                QFilter qFilter = new QFilter("1", QCP.equals, 1);
                for (String field : fields) {
                    QFilter filter = filterMap.get(indicatorId + field);
                    if (filter != null) {
                        qFilter.and(filter);
                    }
                }


                Object value = model.getValue(config.getQueryProperty());
                query.getParams().put(config.getQueryProperty(), value);

                Long standardId = PbdMaterialStandardHelper.getMaterialStandardId("mcm");

                qFilter.and("billstatus", QCP.equals, "C");

                // Only Long ids are kept from the "category" param. An empty set puts no group
                // restriction on the details beyond the "mcm" standard, and getDataSet then skips
                // its where clause.
                Set<Long> baseDatas = getMulBaseDataIds(params.get("category"));
                QFilter groupDetailFilter = new QFilter("standard.id", QCP.equals, standardId);
                if (!baseDatas.isEmpty()) {
                    groupDetailFilter.and("group.id", QCP.in, baseDatas);
                }

                int maxReturnData = getMaxReturnData(config);

                try(DataSet pmOrders = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill", "id,billentry.id,billentry.curamountandtax,billentry.material.masterid.id", new QFilter[]{qFilter}, null)) {
                    try (DataSet groupDetails = QueryServiceHelper.queryDataSet(
                            PbdDimSplitByMaterialCategoryService.class.getName(), "bd_materialgroupdetail", "group.id,group.number,group.name,material.id",
                            new QFilter[]{groupDetailFilter}, null)) {

                        // The inner join keeps only order entries whose material master id appears
                        // in a group detail. A material found in several groups yields one row per
                        // group, so its amount counts toward each group.
                        JoinDataSet joinDataSet = pmOrders.join(groupDetails, JoinType.INNER).on("billentry.material.masterid.id", "material.id");

                        Map<String, Object> map = new HashMap<>();
                        // Supplies the "param" binding used by the where clause in getDataSet.
                        map.put("param", baseDatas);

                        try (DataSet joinSet = getDataSet(map, baseDatas, joinDataSet, maxReturnData);
                            DataSet groupSets = joinSet.groupBy(new String[]{"groupid"}).sum("curamountandtax").groupConcat("billentryid").finish();) {
                            Set<Long> ids = new HashSet<>(10000);
                            for (Row row : groupSets) {
                                // 分组金额除以 10000 后与金额区间比较
                                BigDecimal amount = row.getBigDecimal("curamountandtax").divide(BigDecimal.valueOf(10000), amountfrom.scale(),
                                        RoundingMode.HALF_UP);
                                // Example: amountfrom 5.00 (scale 2) and a group sum of 123456
                                // give 12.3456, rounded to 12.35. That group is in range if 5.00
                                // <= 12.35 and amountto is either zero, meaning no upper bound, or
                                // at least 12.35.
                                boolean isIn = amountfrom.compareTo(amount) <= 0;
                                if (!(isIn && (amountto.compareTo(BigDecimal.ZERO) == 0 || amount.compareTo(amountto) <= 0))) {
                                    isIn = false;
                                }
                                if (isIn) {
                                    String idsStr = row.getString("billentryid");
                                    Set<Long> idSet = Arrays.stream(idsStr.split(",")).map(Long::valueOf).collect(Collectors.toSet());
                                    ids.addAll(idSet);
                                }
                            }
                            // The id set is stored even when empty, and fill still builds an "in"
                            // filter from it.
                            params.put(config.getQueryProperty() + "-filter", ids);
                        }
                    }

                }
            }
        }
        log.info("params:" + SerializationUtils.toJsonString(params));
    }

    /**
     * Projects the join to billentryid, curamountandtax, material and groupid. With categories
     * chosen, it keeps rows whose groupid is in the "param" set before applying top, so the
     * maxReturnData cap counts only matching rows.
     */
    private DataSet getDataSet(Map<String, Object> map, Set<Long> baseDatas, JoinDataSet joinDataSet, int maxReturnData) {
        if (!baseDatas.isEmpty()) {
            return joinDataSet.
                    select(new String[]{"billentry.id billentryid", "billentry.curamountandtax curamountandtax", "billentry.material.masterid.id material"},
                            new String[]{"group.id groupid"})
                    .finish()
                    .where("groupid in (param)", map)
                    .top(maxReturnData);
        } else {
            return joinDataSet.
                    select(new String[]{"billentry.id billentryid", "billentry.curamountandtax curamountandtax", "billentry.material.masterid.id material"},
                            new String[]{"group.id groupid"})
                    .finish()
                    .top(maxReturnData);
        }
    }
    @Override
    public void fillPbdAnalyseQueryIndicatorFilter(PbdQueryConfig config, PbdDimQueryConfig dimQueryConfig, PbdQueryConfigItem item, PbdAnalyseQueryContext query) {
        // Runs only for the last config. An "in" filter over the pre-queried entry ids is added
        // only when the wrap step stored them and no filter exists yet under this indicator and
        // field key.
        if (testLastFilter(query, config)) {
            Object value = query.getParams().get(config.getQueryProperty() + "-filter");
            QFilter qFilter = query.getFilterMap().get(dimQueryConfig.getIndicatorId() + item.getField());
            if (qFilter == null && value != null) {
                query.getFilterMap().put(dimQueryConfig.getIndicatorId() + item.getField(), new QFilter(item.getField(), QCP.in, value));
            }
        }
    }

    @Override
    public int getPriority() {
        return Integer.MAX_VALUE;
    }
}
