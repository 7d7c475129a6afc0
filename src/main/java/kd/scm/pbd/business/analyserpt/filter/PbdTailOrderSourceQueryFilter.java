/*
 * Restricts the analysis's indicators to purchase order ids chosen by source. When testLastFilter
 * allows it, wrapPbdAnalyseQuery lets every other filter fill the shared filter map. It takes the
 * first dimension's conditions out of that map, combines them with a source condition picked from
 * the model value, and queries matching order ids. It then removes the other indicators'
 * conditions and writes an id in condition for each field of this config's dimensions, so those
 * indicators are filtered only by the order ids found here.
 */
package kd.scm.pbd.business.analyserpt.filter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.scm.pbd.analyse.PbdAnalyseQueryContext;
import kd.sdk.scm.pbd.analyse.PbdDimQueryConfig;
import kd.sdk.scm.pbd.analyse.PbdQueryConfig;
import kd.sdk.scm.pbd.analyse.PbdQueryConfigItem;
import kd.sdk.scm.pbd.analyse.filter.AbstractPbdQueryFilter;

public class PbdTailOrderSourceQueryFilter extends PbdPreExecuteQueryFilter {
	private static final Log log = LogFactory.getLog(PbdTailOrderSourceQueryFilter.class);

	@Override
	public void wrapPbdAnalyseQuery(PbdAnalyseQueryContext query, PbdQueryConfig config, IDataModel model) {
		Map<String, Object> params = query.getParams();
		if (params == null) {
			return;
		}
		// The parent class's wrapping runs before testLastFilter is checked, and whenever params
		// exist.
		super.wrapPbdAnalyseQuery(query, config, model);
		if (testLastFilter(query, config)) {
			// Collects the indicator ids of every other filtered config, so their conditions can
			// be cleared once the order ids are known.
			Set<Long> indicatorIds = new HashSet<>(16);
			final List<PbdQueryConfig> mcmQueryConfigs = query.getMcmQueryConfigs();
			for (PbdQueryConfig mcmQueryConfig : mcmQueryConfigs) {
				final AbstractPbdQueryFilter queryFilter = mcmQueryConfig.getQueryFilter();
				if (queryFilter == null) {
					continue;
				}
				// 其他的先填充
				if (queryFilter instanceof PbdTailOrderSourceQueryFilter) {
					continue;
				}
				final List<PbdDimQueryConfig> mcmDimQueryConfigs = mcmQueryConfig.getMcmDimQueryConfigs();
				for (PbdDimQueryConfig mcmDimQueryConfig : mcmDimQueryConfigs) {
					indicatorIds.add(mcmDimQueryConfig.getIndicatorId());
					final List<PbdQueryConfigItem> pbdQueryConfigItems = mcmDimQueryConfig.getPbdQueryConfigItems();
					for (PbdQueryConfigItem pbdQueryConfigItem : pbdQueryConfigItems) {
						queryFilter.fillPbdQuery(mcmQueryConfig, mcmDimQueryConfig, pbdQueryConfigItem, query);
					}
				}
			}
			final List<PbdDimQueryConfig> mcmDimQueryConfigs = config.getMcmDimQueryConfigs();
			if (!mcmDimQueryConfigs.isEmpty()) {
				PbdDimQueryConfig pbdDimQueryConfig = mcmDimQueryConfigs.get(0);
				long indicatorId = pbdDimQueryConfig.getIndicatorId();
				Set<String> fields = query.getIndicatorField(indicatorId);
				final Map<String, QFilter> filterMap = query.getFilterMap();
				// The model value picks the base condition through getQFilter. Because the first
				// dimension's conditions are removed from the map, they survive only inside this
				// order query.
				String value = (String) model.getValue(config.getQueryProperty());
				QFilter qFilter = getQFilter(value);
				for (String field : fields) {
					final QFilter filter = filterMap.remove(indicatorId + field);
					if (filter != null) {
						qFilter.and(filter);
					}
				}
				int maxReturnData = getMaxReturnData(config);

				// Reads at most maxReturnData order ids, so billIds can hold fewer ids than there
				// are matching orders.
				final DynamicObjectCollection queryResult = QueryServiceHelper.query("pm_purorderbill", "id",
						new QFilter[] { qFilter }, null, maxReturnData);
				Set<Long> billIds = new HashSet<>();
				for (DynamicObject bills : queryResult) {
					billIds.add((Long) bills.getLong("id"));
				}
				// 清空其他指标的过滤
				for (Long id : indicatorIds) {
					fields = query.getIndicatorField(id);
					for (String field : fields) {
						filterMap.remove(id + field);
					}
				}
				final List<PbdDimQueryConfig> dimQueryConfigs = config.getMcmDimQueryConfigs();
				for (PbdDimQueryConfig dimQueryConfig : dimQueryConfigs) {
					final List<PbdQueryConfigItem> pbdQueryConfigItems = dimQueryConfig.getPbdQueryConfigItems();
					for (PbdQueryConfigItem pbdQueryConfigItem : pbdQueryConfigItems) {
						// 用查询到的订单id作为过滤条件
						filterMap.put(dimQueryConfig.getIndicatorId() + pbdQueryConfigItem.getField(),
								new QFilter("id", "in", billIds));
					}
				}
				log.info("params:" + SerializationUtils.toJsonString(params));
			}
		}
	}

	/**
	 * Maps "all" to 1 = 1, "not_mal_order" to a source entity other than mal_order, and any other
	 * value, including null, to a source entity equal to mal_order.
	 */
	private static QFilter getQFilter(String value) {
		QFilter qFilter = null;
		if ("all".equals(value)) {
			qFilter = new QFilter("1", "=", 1);
		} else if ("not_mal_order".equals(value)) {
			qFilter = new QFilter("billentry.srcbillentity", "!=", "mal_order");
		} else {
			qFilter = new QFilter("billentry.srcbillentity", "=", "mal_order");
		}
		return qFilter;
	}

	/**
	 * Adds nothing per item; this filter's conditions are written directly into the filter map by
	 * wrapPbdAnalyseQuery.
	 */
	@Override
	public void fillPbdAnalyseQueryIndicatorFilter(PbdQueryConfig config, PbdDimQueryConfig dimQueryConfig,
			PbdQueryConfigItem item, PbdAnalyseQueryContext query) {
	}

	/**
	 * 过滤器的排序
	 *
	 * @return int
	 */
	@Override
	public int getPriority() {
		// Returns the largest int value, so no other filter can report a higher priority.
		return Integer.MAX_VALUE;
	}
}
