package kd.scm.pbd.business.indicator.service.impl;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pbd.business.indicator.model.PbdDimFilter;
import kd.scm.pbd.business.indicator.model.PbdDimSplitParam;
import kd.scm.pbd.business.indicator.service.PbdDimSplitService;

/**
 * 自定义插件，使用其插件的拆分方法
 */
public class PbdDimSplitByPluginService implements PbdDimSplitService {
	@Override
	public List<PbdDimFilter> split(PbdDimSplitParam dimSplitParam) {
		// The plugin must be a fully qualified class name with a public no-argument constructor
		// that implements PbdDimSplitService. The indicator's dim entry may name its own plugin
		// (pbd_indicator dimfilters_tag), which takes precedence over the dim's. A new instance is
		// created on every call, and reflection errors are rethrown unchecked.
		String plugin = dimSplitParam.getIndicatorDimEntry().getPlugin();
		if (StringUtils.isBlank(plugin)) {
			plugin = dimSplitParam.getIndicatorDimEntry().getDim().getPlugin();
		}
		PbdDimSplitService service;
		try {
			service = (PbdDimSplitService) Class.forName(plugin).newInstance();
			return service.split(dimSplitParam);
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
