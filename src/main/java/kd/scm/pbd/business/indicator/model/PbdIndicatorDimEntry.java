/*
 * Links one dimension to an indicator along with its per-indicator settings: a plugin name, a time
 * dimension code, a list of dimension filters with their description, and a value. The filter list
 * starts empty. dim, plugin, timeDim and value start null and must be set by whoever builds the
 * entry.
 */
package kd.scm.pbd.business.indicator.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PbdIndicatorDimEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 指标维度维度
	 */
	private PbdDim dim;

	/**
	 * 维度的插件，当类型为插件时，不为空
	 */
	private String plugin;

	/**
	 * 时间维度
	 */
	private String timeDim;
	/**
	 * 取数器过滤器
	 **/
	private List<PbdDimFilter> dimFilters = new ArrayList<>();
	/**
	 * 维度过滤描述
	 **/
	private String dimFiltersDesc;

	/**
	 * Value for this dimension, typed only as Object; nothing here checks it against the
	 * dimension's kind.
	 */
	private Object value;

	public String getPlugin() {
		return plugin;
	}

	public void setPlugin(String plugin) {
		this.plugin = plugin;
	}

	public String getDimFiltersDesc() {
		return dimFiltersDesc;
	}

	public void setDimFiltersDesc(String dimFiltersDesc) {
		this.dimFiltersDesc = dimFiltersDesc;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getTimeDim() {
		return timeDim;
	}

	public void setTimeDim(String timeDim) {
		this.timeDim = timeDim;
	}

	public List<PbdDimFilter> getDimFilters() {
		return dimFilters;
	}

	public void setDimFilters(List<PbdDimFilter> dimFilters) {
		this.dimFilters = dimFilters;
	}

	public PbdDim getDim() {
		return dim;
	}

	public void setDim(PbdDim dim) {
		this.dim = dim;
	}
}
