/*
 * Narrows a purchase analysis to orders from material groups that have few suppliers. When
 * testLastFilter allows it, wrapPbdAnalyseQuery first lets every other configured filter fill the
 * shared filter map. It then reuses the first dimension's conditions to query purchase orders with
 * billstatus C, joins them to material group details and counts distinct suppliers per group.
 * Orders of groups at or below the entered count are stored in the query params as an id set.
 * fillPbdAnalyseQueryIndicatorFilter turns that set into an "in" condition, and
 * resetPbdAnalyseQuery puts the entered count back on the model.
 */
package kd.scm.pbd.business.analyserpt.filter;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.business.indicator.service.impl.PbdDimSplitByMaterialCategoryService;
import kd.scm.pbd.common.helper.PbdMaterialStandardHelper;
import kd.sdk.scm.pbd.analyse.PbdAnalyseQueryContext;
import kd.sdk.scm.pbd.analyse.PbdDimQueryConfig;
import kd.sdk.scm.pbd.analyse.PbdQueryConfig;
import kd.sdk.scm.pbd.analyse.PbdQueryConfigItem;
import kd.sdk.scm.pbd.analyse.filter.AbstractPbdQueryFilter;

public class PbdSingleOriginSupplierQueryFilter extends PbdPreExecuteQueryFilter {
	private static final Log log = LogFactory.getLog(PbdSingleOriginSupplierQueryFilter.class);

	/**
	 * 包装前端请求查询条件
	 *
	 * @param query
	 * @param config
	 * @param model
	 */
	@Override
	public void wrapPbdAnalyseQuery(PbdAnalyseQueryContext query, PbdQueryConfig config, IDataModel model) {
		// Without a params map there is nowhere to keep the original count or the id set, so
		// nothing is done.
		Map<String, Object> params = query.getParams();
		if (params == null) {
			return;
		}
		// 存储原始的供应商数量
		int supnum = model.getDataEntity(true).getInt(config.getQueryProperty());
		// The count is saved under the property name plus "_origin" because params at the plain
		// property name are later overwritten with order ids; resetPbdAnalyseQuery restores the
		// model from this saved value.
		query.getParams().put(config.getQueryProperty() + "_origin", supnum);
		// A count of 0 stops here, so no order query runs and this filter writes no id set.
		if (supnum == 0) {
			return;
		}
		// The order query below is built from the filter map, so the other filters' conditions
		// must be filled into it first; this class's own configs are skipped because its id set
		// does not exist yet.
		if (testLastFilter(query, config)) {
			// 先填充其他过滤器的条件
			final List<PbdQueryConfig> mcmQueryConfigs = query.getMcmQueryConfigs();
			for (PbdQueryConfig mcmQueryConfig : mcmQueryConfigs) {
				final AbstractPbdQueryFilter queryFilter = mcmQueryConfig.getQueryFilter();
				if (queryFilter == null) {
					continue;
				}
				if (queryFilter instanceof PbdSingleOriginSupplierQueryFilter) {
					continue;
				}
				final List<PbdDimQueryConfig> mcmDimQueryConfigs = mcmQueryConfig.getMcmDimQueryConfigs();
				for (PbdDimQueryConfig mcmDimQueryConfig : mcmDimQueryConfigs) {
					final List<PbdQueryConfigItem> pbdQueryConfigItems = mcmDimQueryConfig.getPbdQueryConfigItems();
					for (PbdQueryConfigItem pbdQueryConfigItem : pbdQueryConfigItems) {
						queryFilter.fillPbdQuery(mcmQueryConfig, mcmDimQueryConfig, pbdQueryConfigItem, query);
					}
				}
			}
			// 下面拼接的是第一个维度相关的条件
			final List<PbdDimQueryConfig> mcmDimQueryConfigs = config.getMcmDimQueryConfigs();
			// Only the first dimension's indicator is used. Its fields are looked up under the key
			// indicator id plus field name, which is the same key the fill methods write. Found
			// conditions are ANDed onto a 1 = 1 base, so an empty map still gives a valid filter.
			if (!mcmDimQueryConfigs.isEmpty()) {
				PbdDimQueryConfig pbdDimQueryConfig = mcmDimQueryConfigs.get(0);
				long indicatorId = pbdDimQueryConfig.getIndicatorId();
				Set<String> fields = query.getIndicatorField(indicatorId);
				final Map<String, QFilter> filterMap = query.getFilterMap();
				QFilter qFilter = new QFilter("1", "=", 1);
				for (String field : fields) {
					final QFilter filter = filterMap.get(indicatorId + field);
					if (filter != null) {
						qFilter.and(filter);
					}
				}
				qFilter.and("billstatus", "=", "C");
				// 获取所有的品类
				Set<Long> baseDatas = getMulBaseDataIds(params.get("category"));
				Long standardId = PbdMaterialStandardHelper.getMaterialStandardId("mcm");
				// 根据配表 得到 最多加载多少数据的配置
				int maxReturnData = getMaxReturnData(config);

				// Both data sets are closed by try-with-resources. The inner join keeps only order
				// entries whose material master id appears in a group detail of the standard
				// returned for "mcm", and it gives one row per entry and matching group.
				try (
						DataSet pmOrders = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill",
								"id,supplier,billentry.material.masterid.id", new QFilter[]{qFilter}, null);
						DataSet groupDetails = QueryServiceHelper.queryDataSet(PbdDimSplitByMaterialCategoryService.class.getName(),
								"bd_materialgroupdetail", "group.id,group.number,group.name,material.id",
								new QFilter[]{new QFilter("standard.id", "=", standardId)}, null)
				) {
					// JoinDataSet innerJoin
					JoinDataSet joinDataSet = pmOrders.join(groupDetails, JoinType.INNER).on("billentry.material.masterid.id", "material.id");
					Map<String, Object> map = new HashMap<>();
					map.put("param", baseDatas);
					// countDistinct -> 按品类分组，统计每个品类下不同供应商的数量
					// groupConcat()，将分组中的字段连接，得到一个逗号分隔枚举的字符串
					try (DataSet joinSet = getDataSet(map, baseDatas, joinDataSet, maxReturnData);
						 DataSet groupSets = joinSet.groupBy(new String[]{"groupid"}).countDistinct(new String[]{"supplier"}).groupConcat("id").finish()) {
						Set<Long> ids = new HashSet<>(10000);
						// Example: with an entered count of 1, a group whose only supplier is S1,
						// with orders 10 and 11, yields supplier 1 and id "10,11", so 10 and 11
						// are added. A group with S1 and S2 yields 2 and is skipped. An order
						// found in several groups is added once because ids is a set.
						for (Row row : groupSets) {
							Integer supplierNum = row.getInteger("supplier");
							boolean isIn = supplierNum <= supnum;
							// 满足要求的单供应商才合集ids
							if (isIn) {
								String idsStr = row.getString("id");
								// 分割成单个id
								Set<Long> idSet = Arrays.stream(idsStr.split(",")).map(Long::valueOf).collect(Collectors.toSet());
								// 合集ids
								ids.addAll(idSet);
							}
						}
						// 将所有满足供应商数量的 订单id 放到param中，供下面查询数据使用
						params.put(config.getQueryProperty(), ids);

					}
				}
				log.info("params:" + SerializationUtils.toJsonString(params));
			}
		}
	}

	/**
	 * Projects the joined rows to id, supplier, material and groupid. When categories were picked,
	 * it keeps only rows whose groupid is in the set passed as "param" in map. It then keeps at
	 * most maxReturnData rows; the cap counts joined entry rows, not orders, so supplier counts
	 * per group cover the kept rows only.
	 */
	private DataSet getDataSet(Map<String, Object> map, Set<Long> baseDatas, JoinDataSet joinDataSet, int maxReturnData) {
		DataSet joinSet;
		if (baseDatas != null && !baseDatas.isEmpty()) {
			joinSet = joinDataSet
					.select(new String[]{"id", "supplier", "billentry.material.masterid.id material"},
							new String[]{"group.id groupid"}).finish()
					// "groupid in (param)" 查询所有选中的品类
					.where("groupid in (param)", map)
					.top(maxReturnData);
		} else {
			joinSet = joinDataSet
					.select(new String[]{"id", "supplier", "billentry.material.masterid.id material"},
							new String[]{"group.id groupid"}).finish().top(maxReturnData);
		}
		return joinSet;
	}

	/**
	 * 填充指标查询的条件，见名知意
	 *
	 * @param config 找维度 PbdQueryConfig
	 * @param dimQueryConfig 找指标 PbdDimQueryConfig
	 * @param item QFilter的属性值 PbdQueryConfigItem
	 * @param query PbdAnalyseQueryContext 后面指标填充过滤条件的 QFilter 集合在query中
	 */
	@Override
	public void fillPbdAnalyseQueryIndicatorFilter(PbdQueryConfig config, PbdDimQueryConfig dimQueryConfig,
												   PbdQueryConfigItem item, PbdAnalyseQueryContext query) {
		// value is the id set stored by wrapPbdAnalyseQuery under the query property when that
		// method ran to its end. An existing filter for the same key wins, so a condition already
		// present is never replaced.
		Object value = query.getParams().get(config.getQueryProperty());
		// 获取现有的指标过滤条件（String 和 QFilter 对应的 map）
		final Map<String, QFilter> filterMap = query.getFilterMap();
		// 获取指标id + 字段名 对应的条件
		QFilter qFilter = filterMap.get(dimQueryConfig.getIndicatorId() + item.getField());
		// 如果没有数据 或者 已经存在该条件，则跳过直接返回
		if (qFilter != null || value == null) {
			return;
		}
		// 把 ids 作为查询条件的value填充进 QFilter 扔进集合filterMap中
		query.getFilterMap().put(dimQueryConfig.getIndicatorId() + item.getField(), new QFilter(item.getField(), "in", value));
	}

	/**
	 * 重置查询条件
	 *
	 * @param query  PbdAnalyseQueryContext
	 * @param config PbdQueryConfig
	 * @param model  IDataModel
	 */
	@Override
	public void resetPbdAnalyseQuery(PbdAnalyseQueryContext query, PbdQueryConfig config, IDataModel model) {
		// 把此属性的 value 恢复为原始值
		model.setValue(config.getQueryProperty(), query.getParams().get(config.getQueryProperty() + "_origin"));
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
