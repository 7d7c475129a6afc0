/*
 * Handles an end-date condition in three steps. Wrap reads a date field from the form and stores
 * the result of DateUtil.formatEndDate in the query params. Fill turns that param into a "<="
 * filter on the item field in the shared filter map, or adds it to an existing filter. Reset
 * writes the param back to the form field.
 */
package kd.scm.pbd.business.analyserpt.filter;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DateProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.DateUtil;
import kd.sdk.scm.pbd.analyse.PbdAnalyseQueryContext;
import kd.sdk.scm.pbd.analyse.PbdDimQueryConfig;
import kd.sdk.scm.pbd.analyse.PbdQueryConfig;
import kd.sdk.scm.pbd.analyse.PbdQueryConfigItem;
import kd.sdk.scm.pbd.analyse.filter.AbstractPbdQueryFilter;

/**
 * 终止时间
 *
 */
public class PbdEndTimeQueryFilter extends AbstractPbdQueryFilter {

	@Override
	public void wrapPbdAnalyseQuery(PbdAnalyseQueryContext query, PbdQueryConfig config, IDataModel model) {

		IDataEntityProperty iDataEntityProperty = model.getDataEntity().getDynamicObjectType().getProperties().get(config.getQueryProperty());
		if (iDataEntityProperty instanceof DateProp) {
			DateProp dateProp = (DateProp) iDataEntityProperty;
			int regionType = dateProp.getRegionType();
			// Only date properties with region type 1 are handled; other region types and non-date
			// properties leave the params unchanged, and so does an empty date.
			if (regionType == 1) {
				Date value = (Date) iDataEntityProperty.getValue(model.getDataEntity());
				if (value != null) {
					query.getParams().put(config.getQueryProperty(), DateUtil.formatEndDate(value));
				}
			}
		}
	}

	@Override
	public void fillPbdAnalyseQueryIndicatorFilter(PbdQueryConfig config, PbdDimQueryConfig dimQueryConfig, PbdQueryConfigItem item, PbdAnalyseQueryContext query) {
	    long indicatorId = dimQueryConfig.getIndicatorId();
	    QFilter qFilter = query.getFilterMap().get(indicatorId + item.getField());
	    // Nothing is added when the wrap step stored no value.
	    if (query.getParams().get(config.getQueryProperty()) == null) {
	        return;
	    }
	    QFilter endTimeFilter = new QFilter(item.getField(), QCP.less_equals, query.getParams().get(config.getQueryProperty()));

	    if (qFilter == null) {
	        query.getFilterMap().put(indicatorId + item.getField(), endTimeFilter);
        }
	    else {
            String property = qFilter.getProperty();
            // The bound is added to an existing filter only when that filter is on the same field
            // and does not itself use "<=". The nested filters are scanned first, and an existing
            // "<=" on this field ends the method, so the bound is never added twice. A filter on
            // another field, or one already using "<=", is kept unchanged.
            if (StringUtils.equals(property, item.getField()) && !QCP.less_equals.equals(qFilter.getCP())) {
                List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                for (QFilter.QFilterNest nest : nests) {
                    QFilter filter = nest.getFilter();
                    if (StringUtils.equals(filter.getProperty(), item.getField()) && QCP.less_equals.equals(filter.getCP())) {
                        return;
                    }
                }
                qFilter.and(endTimeFilter);
            }
        }
	}

	@Override
	public void resetPbdAnalyseQuery(PbdAnalyseQueryContext query, PbdQueryConfig config, IDataModel model) {
		Object value = query.getParams().get(config.getQueryProperty());
		// Only a Long param is restored, read as epoch milliseconds by new Date(long); any other
		// type, null included, clears the form field.
		if (value instanceof Long) {
			model.setValue(config.getQueryProperty(), new Date((Long) value));
		}
		else{
			model.setValue(config.getQueryProperty(), null);
		}
	}
}
