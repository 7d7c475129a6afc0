/*
 * Applies a start-date lower bound to indicator queries. wrapPbdAnalyseQuery copies the model's
 * date into the query params, formatted by DateUtil.formatStartDate, but only for a DateProp with
 * region type 1. fillPbdAnalyseQueryIndicatorFilter then adds a field >= value condition per
 * indicator field unless one is already present. resetPbdAnalyseQuery writes the params value back
 * to the model.
 */
package kd.scm.pbd.business.analyserpt.filter;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DateProp;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.DateUtil;
import kd.sdk.scm.pbd.analyse.PbdAnalyseQueryContext;
import kd.sdk.scm.pbd.analyse.PbdDimQueryConfig;
import kd.sdk.scm.pbd.analyse.PbdQueryConfig;
import kd.sdk.scm.pbd.analyse.PbdQueryConfigItem;
import kd.sdk.scm.pbd.analyse.filter.AbstractPbdQueryFilter;

/**
 * 开始时间过滤器
 */
public class PbdStartTimeQueryFilter extends AbstractPbdQueryFilter {

	/**
	 * 包装前端请求查询条件
	 *
	 * @param query 请求参数
	 * @param config 单个维度的具体配置信息
	 * @param model 查询视图模型
	 */
	@Override
	public void wrapPbdAnalyseQuery(PbdAnalyseQueryContext query, PbdQueryConfig config, IDataModel model) {
		// The property is looked up in the data entity's type by the configured query property.
		// Any other property type, another region type or a null date leaves params unchanged.
		final IDataEntityProperty iDataEntityProperty = model.getDataEntity().getDynamicObjectType().getProperties().get(config.getQueryProperty());
		// 特殊处理，开始时间符合
		if (iDataEntityProperty instanceof DateProp) {
			int regionType = ((DateProp) iDataEntityProperty).getRegionType();
			if (regionType == 1) {
				Date value = (Date) iDataEntityProperty.getValue(model.getDataEntity());
				if (value != null) {
					query.getParams().put(config.getQueryProperty(), DateUtil.formatStartDate(value));
				}
			}
		}

	}

	/**
	 * 填充指标查询的条件，见名知意
	 *
	 * @param config         找维度 PbdQueryConfig
	 * @param dimQueryConfig 找指标 PbdDimQueryConfig
	 * @param item           QFilter的属性值 PbdQueryConfigItem
	 * @param query          PbdAnalyseQueryContext 后面指标填充过滤条件的 QFilter 集合在query中
	 */
	@Override
	public void fillPbdAnalyseQueryIndicatorFilter(PbdQueryConfig config, PbdDimQueryConfig dimQueryConfig, PbdQueryConfigItem item, PbdAnalyseQueryContext query) {
		long indicatorId = dimQueryConfig.getIndicatorId();
		QFilter qFilter = query.getFilterMap().get(indicatorId + item.getField());
		// Nothing is added while params hold no start value, for example when wrapPbdAnalyseQuery
		// found no date.
		Object value = query.getParams().get(config.getQueryProperty());
		if (value == null) {
			return;
		}
		QFilter startTimeFilter = new QFilter(item.getField(), ">=", query.getParams().get(config.getQueryProperty()));
		// Filters are keyed by indicator id plus field name, so each indicator field holds one
		// combined QFilter.
		if (qFilter == null) {
			// 没有条件时直接放入开始时间条件
			query.getFilterMap().put(indicatorId + item.getField(), startTimeFilter);
		} else {
			// Example: an existing field <= d2 gets field >= start ANDed onto it, unless one of
			// its nested filters already compares the same field with >=. An existing filter on
			// another property, or one whose own operator is already >=, is left as is and gets no
			// start condition.
			final String property = qFilter.getProperty();
			// 该字段已有其他比较条件时，检查嵌套条件中是否已有开始时间条件
			if (StringUtils.equals(property, item.getField()) && !">=".equals(qFilter.getCP())) {
				final List<QFilter.QFilterNest> nests = qFilter.getNests(true);
				for (QFilter.QFilterNest nest : nests) {
					final QFilter filter = nest.getFilter();
					final String nestProperty = filter.getProperty();
					// 已经存在该条件
					if (StringUtils.equals(nestProperty, item.getField()) && ">=".equals(filter.getCP())) {
						return;
					}
				}
				qFilter.and(startTimeFilter);
			}
		}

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
		Object value = query.getParams().get(config.getQueryProperty());
		// Only a Long in params is turned back into a Date, read as milliseconds since the epoch;
		// any other value, including null, clears the model field.
		if (value instanceof Long) {
			model.setValue(config.getQueryProperty(), new Date((Long) value));
		} else {
			model.setValue(config.getQueryProperty(), null);
		}
	}
}
