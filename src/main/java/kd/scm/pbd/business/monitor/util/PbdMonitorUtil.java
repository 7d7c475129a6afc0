/*
 * Static helpers for the monitor feature, mainly working out which field keys to select from a
 * business object. getSelectFieldsByMonitorScheme joins the id, the bill number, the properties of
 * the scheme's filter and the fields of each check item. getSelectFieldsByCheckItem takes the
 * variables from the entries' filter formulas that exist in the form's property tree, plus the
 * matching dimension's mapping field and related fields. getRelatedFields uses the related fields
 * that are configured, or else walks the property tree with visitNode. The other helpers build an
 * indicator map, open the result slide panel, and load stored control results per target id.
 */
package kd.scm.pbd.business.monitor.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.business.card.model.PbdCardDetailIndicatorInfo;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdDim;
import kd.scm.pbd.business.indicator.model.PbdDimEntry;
import kd.scm.pbd.business.indicator.util.PbdIndicatorUtil;
import kd.scm.pbd.business.monitor.model.PbdCheckItem;
import kd.scm.pbd.business.monitor.model.PbdCheckItemDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdCheckItemEntry;
import kd.scm.pbd.business.monitor.model.PbdCheckResultDetailDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlResult;
import kd.scm.pbd.business.monitor.model.PbdMonitorScheme;
import kd.scm.pbd.business.monitor.model.PbdMonitorSchemeEntry;

public class PbdMonitorUtil {

	/**
	 * 根据方案的监控，返回要取数据的字段名
	 * 
	 * @return 字段名列表
	 */
	public static Set<String> getSelectFieldsByMonitorScheme(PbdMonitorScheme monitorScheme) {
		// The capacity of twice the entry count is only a sizing hint; the set grows past it.
		Set<String> selectFields = new HashSet<>(monitorScheme.getMonitorSchemeEntryList().size() << 1);

		// 取数时需要主键
		selectFields.add("id");

		// 解析筛选条件之中的属性
		QFilter bizFilter = monitorScheme.getBizFilter();
		// A scheme without a filter adds no filter properties.
		if (bizFilter != null) {
			selectFields.addAll(getBizFilterProperties(bizFilter));
		}

		// 解析检查项的使用到的字段名
		String bizObjectFormId = monitorScheme.getBizObjectFormId();

		// 增加单据编号字段
		DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject(bizObjectFormId)
				.getDynamicObjectType();
		// A new empty object is created only to get its type; bill types add their bill number
		// field key, and other types add nothing here.
		if (dynamicObjectType instanceof BillEntityType) {
			selectFields.add(((BillEntityType) dynamicObjectType).getBillNo());
		}

		// Fields from every entry's check item are joined, and keys shared by several items appear
		// once.
		for (PbdMonitorSchemeEntry monitorSchemeEntry : monitorScheme.getMonitorSchemeEntryList()) {
			PbdCheckItem checkItem = monitorSchemeEntry.getCheckItem();
			selectFields.addAll(getSelectFieldsByCheckItem(bizObjectFormId, checkItem));
		}

		return selectFields;
	}

	/**
	 * 根据检查项，解析公式中使用到的字段名
	 * 
	 * @param bizObjectFormId
	 *            业务对象的表单
	 * @return 字段名列表
	 */
	public static Set<String> getSelectFieldsByCheckItem(String bizObjectFormId, PbdCheckItem checkItem) {
		Set<String> selectFields = new HashSet<>(checkItem.getCheckEntryList().size());

		// This is the dimension entry mapped to this form, or null when the dimension has none.
		PbdDimEntry dimEntry = getMappingDimEntry(bizObjectFormId, checkItem.getDim());

		for (PbdCheckItemEntry checkItemEntry : checkItem.getCheckEntryList()) {
			// Only entries whose business object is this form and whose filter formula JSON is
			// non-blank add formula fields; all other entries are ignored.
			if (StringUtils.equals(checkItemEntry.getBizObject(), bizObjectFormId)
					&& StringUtils.isNotBlank(checkItemEntry.getFilterConditionJson())) {
				CRFormula formulaObj = SerializationUtils.fromJsonString(checkItemEntry.getFilterConditionJson(), CRFormula.class);
				if (formulaObj != null && StringUtils.isNotBlank(formulaObj.getExpression())) {
					// The property tree is built again for each qualifying entry and is used only
					// to test variable names.
					String[] variables = FormulaEngine.extractVariables(formulaObj.getExpression());
					// 构建树后检查是否为字段
					TreeNode treeNode = PbdIndicatorUtil.buildDynamicPropTree(bizObjectFormId, null);
					// A variable is kept only if it names a node in the form's property tree. For
					// example, with variables "amount" and "x" where only "amount" is a node, only
					// "amount" is added.
					for (String variable : variables) {
						if(treeNode.getTreeNode(variable) != null) {
							selectFields.add(variable);
						}
					}
				}
			}
		}

		// Without a matching dimension entry or a non-blank mapping field, only formula fields are
		// returned.
		if (dimEntry != null) {
			String mappingField = dimEntry.getField();
			if (StringUtils.isNotBlank(mappingField)) {
				// 在单据上映射的字段
				selectFields.add(mappingField);
				// 后台的映射字段，可能需要取出来进行展示
				selectFields.addAll(getRelatedFields(mappingField, bizObjectFormId, dimEntry));
			}
		}

		return selectFields;
	}

	/**
	 * 解析查询条件之中的属性
	 * 
	 * @param bizFilter
	 *            业务对象的筛选条件
	 * @return 属性列表
	 */
	private static Set<String> getBizFilterProperties(QFilter bizFilter) {
		Set<String> res = new HashSet<>();
		if (bizFilter != null) {
			// The filter's own properties and those of each nested filter from getNests(true) are
			// gathered, and the set removes repeats.
			res.addAll(Arrays.asList(bizFilter.getProperties()));

			List<QFilter.QFilterNest> filterNests = bizFilter.getNests(true);
			if (!ObjectUtils.isEmpty(filterNests)) {
				for (QFilter.QFilterNest filter : filterNests) {
					res.addAll(Arrays.asList(filter.getFilter().getProperties()));
				}
			}
		}

		return res;
	}

	/**
	 * 获取映射的维度
	 * 
	 * @param bizObjectFormId
	 *            业务对象的表单ID
	 * @param dim
	 *            根据映射的业务对象,匹配对应的维度实体
	 * @return 维度实体
	 */
	public static PbdDimEntry getMappingDimEntry(String bizObjectFormId, PbdDim dim) {
		// The first entry whose form id equals the given one wins, and later matches are ignored.
		for (PbdDimEntry entry : dim.getDimEntryList()) {
			if (StringUtils.equals(bizObjectFormId, entry.getFormId())){
				return entry;
			}
		}
		return null;
	}

	/**
	 * 获取维度实体的相关字段,主要是映射字段一些相关的属性
	 * 
	 * @param mappingField
	 *            维度的映射字段
	 * @param bizObjectFormId
	 *            维度所映射的业务对象表单ID
	 * @param mappingDimEntry
	 *            维度实体
	 * @return 相关字段列表
	 */
	public static Set<String> getRelatedFields(String mappingField, String bizObjectFormId,
			PbdDimEntry mappingDimEntry) {
		Set<String> relatedFields = new HashSet<>(64);
		// Configured related fields take precedence; the property tree is scanned only when none
		// are configured.
		if (mappingDimEntry.getRelatedFields().isEmpty()) {
			// 如果没有选择相关字段
			TreeNode rootTreeNode = PbdIndicatorModelBuilder.buildDynamicPropertyTreeNode(bizObjectFormId);
			visitNode(rootTreeNode, mappingField, relatedFields);
		} else {
			relatedFields.addAll(mappingDimEntry.getRelatedFields());
		}
		// Blank keys are dropped whichever source supplied them.
		relatedFields.removeIf(StringUtils::isBlank);
		return relatedFields;
	}

	/**
	 * Depth-first search for nodes whose id equals dimField. From each match, it collects the
	 * direct children that are leaves and whose id is prefix.number, prefix.name or prefix.id. For
	 * example, under "supplier" the leaf "supplier.number" is added, while "supplier.group" is
	 * not.
	 */
	private static void visitNode(TreeNode srcbillNode, String dimField, Set<String> relatedFields) {
		List<TreeNode> children = srcbillNode.getChildren();
		if (!ObjectUtils.isEmpty(children)) {
			for (TreeNode node : children) {
				if (StringUtils.equals(node.getId(), dimField) && node.getChildren() != null) {
					for (TreeNode child : node.getChildren()) {
						int subIndex = child.getId().lastIndexOf(".");
						// Child ids with no dot after the first character are skipped, because no
						// prefix can be cut from them.
						if (subIndex > 0) {
							String prefix = child.getId().substring(0, subIndex);
							List<String> relateFieldsCandidates = Arrays.asList(prefix + ".number",
									prefix + ".name", prefix + ".id");
							if (ObjectUtils.isEmpty(child.getChildren())
									&& relateFieldsCandidates.contains(child.getId())) {
								relatedFields.add(child.getId());
							}
						}
					}
				} else {
					// Non-matching nodes are searched recursively, so matches at any depth all add
					// their fields.
					visitNode(node, dimField, relatedFields);
				}
			}
		}
	}
	
	/**
	 * 把CheckItemDisplayInfo转化成指标id+指标详情的映射关系
	 * @param checkItemDisplayInfo 检查项展示信息
	 * @return key:指标id, value:指标详情
	 */
	public static Map<Long, PbdCardDetailIndicatorInfo> buildIndicatorMap(PbdCheckItemDisplayInfo checkItemDisplayInfo) {
		Map<Long, PbdCardDetailIndicatorInfo> indicatorMap = new HashMap<>();
		// Null input returns null rather than an empty map, while a null detail list returns an
		// empty map.
		if (checkItemDisplayInfo == null) {
			return null;
		}
		
		List<PbdCheckResultDetailDisplayInfo> detailDisplayInfoList = checkItemDisplayInfo.getCheckResultDetailDisplayInfoList();
		if (detailDisplayInfoList != null) {
			for (PbdCheckResultDetailDisplayInfo detailInfo : detailDisplayInfoList) {
				Long indicatorId = detailInfo.getIndicatorId();
				String indicatorName = detailInfo.getIndicatorName();
				String indicatorLevelName = detailInfo.getIndicatorLevelName();
				String indicatorLevelColor = detailInfo.getIndicatorLevelColor();
				// Details without an indicator id are skipped, and for a repeated id the last
				// detail wins.
				if (indicatorId != null) {
					indicatorMap.put(indicatorId,
							new PbdCardDetailIndicatorInfo(indicatorName, indicatorLevelName, indicatorLevelColor));
				}
			}
		}
		
		return indicatorMap;
	}

	/**
	 * 弹出检查结果的悬浮框
	 * 
	 * @param ctrlResult
	 *            方案管控结果
	 * @param view
	 *            主页面
	 */
	public static void showSlideMonitorResult(PbdMonitorCtrlResult ctrlResult, IFormView view) {
		// The single result id is wrapped as a one-element JSON array, matching the list form the
		// monitorResultIds parameter uses.
		String idsJson = SerializationUtils.toJsonString(Collections.singletonList(ctrlResult.getResultId()));
		FormShowParameter showParameter = new FormShowParameter();
		// With AI on, the analysis form opens and also receives the three values packed as JSON
		// under "aiparams"; otherwise the plain display form opens.
		if (ctrlResult.isOpenAI()) {
			showParameter.setFormId("pbd_monitor_res_analyse");
			Map<String, Object> aiParams = new HashMap<>();
			aiParams.put("monitorResultIds", idsJson);
			aiParams.put("billId", ctrlResult.getTargetObjectId());
			aiParams.put("parentPageId", view.getPageId());

			showParameter.setCustomParam("aiparams", SerializationUtils.toJsonString(aiParams));
		} else {
			showParameter.setFormId("pbd_monitor_res_display_s");
		}
		// Both forms receive the same three custom parameters, and both open floating at the right
		// centre.
		showParameter.setCustomParam("monitorResultIds", idsJson);
		showParameter.setCustomParam("billId", ctrlResult.getTargetObjectId());
		showParameter.setCustomParam("parentPageId", view.getPageId());
		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.RightCenter);
		view.showForm(showParameter);
	}

	/**
	 * 取目标管控结果
	 * 
	 * @param targetIds
	 *            目标ID列表
	 * @return 按目标ID分组的Map
	 */
	public static Map<Object, PbdMonitorCtrlResult> getCtrlResultByTargetIds(List<Object> targetIds) {
		// Map keys are taken from row.getString("targetid"), so callers must look results up by
		// string keys even if they passed numeric ids.
		Map<Object, PbdMonitorCtrlResult> result = new HashMap<>(targetIds.size() << 1);
		if (!ObjectUtils.isEmpty(targetIds)) {
			// Only results whose monitor scheme is enabled are loaded.
			QFilter filter = new QFilter("targetid", "in", targetIds).and("monitorscheme.enable", "=", "1");
			// Rows come in ascending modify time and put overwrites, so each target keeps its
			// latest result. For example, with results modified at t1 < t2, the one from t2
			// remains. The DataSet is closed by try-with-resources.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
					"pbd_monitor_result", "targetid,ctrlresult,ctrlresult_tag", filter.toArray(), "modifytime asc")) {
				for (Row row : dataSet) {
					String ctrlResultJson = row.getString("ctrlresult_tag");
					// Rows with an empty control result JSON are skipped and add no map entry.
					if (StringUtils.isNotEmpty(ctrlResultJson)) {
						PbdMonitorCtrlResult ctrlResult = SerializationUtils.fromJsonString(ctrlResultJson, PbdMonitorCtrlResult.class);
						result.put(row.getString("targetid"), ctrlResult);
					}
				}
			}
		}
		return result;
	}
}
