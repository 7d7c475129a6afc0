/*
 * Turns selected material categories into a filter on material ids. The category ids come from the
 * query params, in the list form stored by the inherited wrap step. The method looks up the
 * materials filed under those categories in bd_materialgroupdetail, using the "mcm" material
 * standard. It then stores an "in" filter on the item field in the shared filter map.
 */
package kd.scm.pbd.business.analyserpt.filter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.common.helper.PbdMaterialStandardHelper;
import kd.sdk.scm.pbd.analyse.PbdAnalyseQueryContext;
import kd.sdk.scm.pbd.analyse.PbdDimQueryConfig;
import kd.sdk.scm.pbd.analyse.PbdQueryConfig;
import kd.sdk.scm.pbd.analyse.PbdQueryConfigItem;

/**
 * 物料分类
 *
 */
public class PbdCategoryQueryFilter extends PbdMultiBaseDataQueryFilter {

    @Override
    public void fillPbdAnalyseQueryIndicatorFilter(PbdQueryConfig config, PbdDimQueryConfig dimQueryConfig, PbdQueryConfigItem item, PbdAnalyseQueryContext query) {
        Map<String, Object> params = query.getParams();
        Object value = params.get(config.getQueryProperty());
        Set<Object> baseDatas = new HashSet<>();
        if (value == null) {
            return;
        }
        // A list value is added element by element and a single value is added as is; the set
        // drops duplicate ids.
        if (value instanceof List) {
            baseDatas.addAll((List) value);
        } else {
            baseDatas.add(value);
        }

        if (baseDatas.isEmpty()) {
            return;
        }
        // The map key is the indicator id followed by the field name, so indicator 42 with field
        // "material" gives "42material".
        QFilter qFilter = query.getFilterMap().get(dimQueryConfig.getIndicatorId() + item.getField());
        // A filter is built only when none exists yet for this key; unlike the parent class, an
        // existing filter is left unchanged rather than ANDed.
        if (qFilter == null) {

            QFilter categoryQfilter = new QFilter("group", QCP.in, baseDatas);
            Long standardId = PbdMaterialStandardHelper.getMaterialStandardId("mcm");
            categoryQfilter.and("standard.id", QCP.equals, standardId);

            // The DataSet is closed by try-with-resources. If no material matches, an "in" filter
            // over an empty set is still stored.
            try(DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroupdetail", "material", new QFilter[]{categoryQfilter},null)) {
                Set<Object> materialIds = new HashSet<>();
                for (Row row : rows) {
                    materialIds.add(row.getLong("material"));
                }
                QFilter filter = new QFilter(item.getField(), QCP.in, materialIds);
                query.getFilterMap().put(dimQueryConfig.getIndicatorId() + item.getField(), filter);
            }
        }

    }

}
