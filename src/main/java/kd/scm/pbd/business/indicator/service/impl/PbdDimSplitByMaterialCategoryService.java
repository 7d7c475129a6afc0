/*
 * Splits a dimension into one filter per material group. It looks up which groups the given
 * material values belong to in the material group detail table, restricted to the material
 * standard for the mcm key when one exists. It then groups the rows by group name and id and
 * builds, for each group, an in-filter on the mapped field over that group's materials.
 */
package kd.scm.pbd.business.indicator.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.business.indicator.model.PbdDimFilter;
import kd.scm.pbd.business.indicator.model.PbdDimSplitParam;
import kd.scm.pbd.business.indicator.service.PbdDimSplitService;
import kd.scm.pbd.common.helper.PbdMaterialStandardHelper;

/**
 * 多物料按物料分组拆分
 */
public class PbdDimSplitByMaterialCategoryService implements PbdDimSplitService {
	@Override
	public List<PbdDimFilter> split(PbdDimSplitParam dimSplitParam) {
		// 默认就查询选择的维度映射关系数值对应在物料上的值，将这些物料按所选的物料类型统计。维度映射如果没有选择，就不处理。维度映射选择非物料的数值，也不处理
		List<Object> fieldValues = dimSplitParam.getFieldValues();
		List<PbdDimFilter> dimFilters = new ArrayList<>();
		String field = dimSplitParam.getMappingDimEntry().getField();
		// Only mapping fields whose name contains material are split; any other field, or none,
		// yields an empty list.
		if (field != null && field.contains("material")) {
			Long standardId = PbdMaterialStandardHelper.getMaterialStandardId("mcm");
			QFilter qFilter = new QFilter("material.id", "in", fieldValues);
			if (standardId != null) {
				qFilter.and("standard.id", "=", standardId);
			}
			try (DataSet groupDetails = QueryServiceHelper.queryDataSet(PbdDimSplitByMaterialCategoryService.class.getName(), "bd_materialgroupdetail",
					"group.id,group.number,group.name,material.id", new QFilter[] { qFilter }, null)) {
				// splitByGroup yields one dataset per distinct name and id pair, so two groups
				// sharing a name stay separate.
				DataSet[] dataSets = groupDetails.splitByGroup(new String[] { "group.name", "group.id" });
				for (DataSet dataSet : dataSets) {
					// Each split dataset is closed after use, as is the outer query dataset.
					try (DataSet temp = dataSet) {
						List<Object> values = new ArrayList<>();
						Object value = null;
						String name = null;
						// value and name end up holding the last row's values, which are the
						// group's own because every row in one split shares the same group id and
						// name.
						for (Row row : dataSet) {
							value = row.get("group.id");
							name = row.getString("group.name");
							values.add(row.get("material.id"));
						}
						PbdDimFilter dimFilter = new PbdDimFilter();
						dimFilter.setFilter(new QFilter(field, "in", values));
						dimFilter.setFormId(dimSplitParam.getBizObjectFormId());
						dimFilter.setName(name);
						dimFilter.setValue(value);
						dimFilters.add(dimFilter);
					}
				}
			}
		}
		return dimFilters;
	}
}
