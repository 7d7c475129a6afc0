/*
 * Bundles the inputs for splitting data by one indicator dimension: the business form, the
 * indicator's dimension entry, a list of field values, an optional comma-separated sort list and
 * an optional mapping dimension entry. It is a serializable holder. fieldValues and both entries
 * start null, so readers must handle their absence.
 */
package kd.scm.pbd.business.indicator.model;

import java.io.Serializable;
import java.util.List;

public class PbdDimSplitParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private String bizObjectFormId;

	/**
	 * Values of the dimension field; this starts null rather than as an empty list, unlike the
	 * list fields of PbdIndicator.
	 */
	private List<Object> fieldValues;

	private PbdIndicatorDimEntry indicatorDimEntry;

	/**
	 * 排序维度排序字段，多个用逗号分隔
	 */
	private String orderBys;

	/**
	 * 维度映射使用，不为空时，并且PbdDim 启用映射时，使用映射维度字段作为条件值
	 */
	private PbdDimEntry mappingDimEntry;

	public String getOrderBys() {
		return orderBys;
	}

	public void setOrderBys(String orderBys) {
		this.orderBys = orderBys;
	}

	public PbdDimEntry getMappingDimEntry() {
		return mappingDimEntry;
	}

	public void setMappingDimEntry(PbdDimEntry mappingDimEntry) {
		this.mappingDimEntry = mappingDimEntry;
	}

	public String getBizObjectFormId() {
		return bizObjectFormId;
	}

	public void setBizObjectFormId(String bizObjectFormId) {
		this.bizObjectFormId = bizObjectFormId;
	}

	public List<Object> getFieldValues() {
		return fieldValues;
	}

	public void setFieldValues(List<Object> fieldValues) {
		this.fieldValues = fieldValues;
	}

	public PbdIndicatorDimEntry getIndicatorDimEntry() {
		return indicatorDimEntry;
	}

	public void setIndicatorDimEntry(PbdIndicatorDimEntry indicatorDimEntry) {
		this.indicatorDimEntry = indicatorDimEntry;
	}
}
