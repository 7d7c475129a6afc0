/*
 * Splits a dimension by returning the custom filters already configured on the indicator's
 * dimension entry, without any query.
 */
package kd.scm.pbd.business.indicator.service.impl;

import java.util.List;

import kd.scm.pbd.business.indicator.model.PbdDimFilter;
import kd.scm.pbd.business.indicator.model.PbdDimSplitParam;
import kd.scm.pbd.business.indicator.service.PbdDimSplitService;

/**
 * 自定义过滤器拆分
 */
public class PbdDimSplitByCustomFilterService implements PbdDimSplitService {
	@Override
	public List<PbdDimFilter> split(PbdDimSplitParam dimSplitParam) {
		return dimSplitParam.getIndicatorDimEntry().getDimFilters();
	}
}
