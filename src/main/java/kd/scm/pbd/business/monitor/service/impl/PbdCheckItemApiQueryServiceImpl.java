/*
 * Runs one enabled check item against one target record, found by an equality query on a
 * caller-chosen field, for backend API callers. executeCheckItem validates the query inputs and
 * loads the check item by number. It then picks the check service registered for the item's type
 * and loads the target through loadTargetObject. It passes the target to that service and fills in
 * the summary totals through enrichSummary. Each failure is raised as a PbdCheckItemApiException
 * carrying an error code and a localized message, and no state is kept between calls.
 */
package kd.scm.pbd.business.monitor.service.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.indicator.model.PbdCheckInput;
import kd.scm.pbd.business.monitor.PbdMonitorSchemeHelper;
import kd.scm.pbd.business.monitor.builder.PbdMonitorModelBuilder;
import kd.scm.pbd.business.monitor.exception.PbdCheckItemApiException;
import kd.scm.pbd.business.monitor.model.PbdCheckItem;
import kd.scm.pbd.business.monitor.model.PbdCheckItemEntryResult;
import kd.scm.pbd.business.monitor.model.PbdCheckItemResult;
import kd.scm.pbd.business.monitor.service.PbdCheckItemApiQueryService;
import kd.scm.pbd.business.monitor.service.PbdCheckService;
import kd.scm.pbd.business.monitor.util.PbdMonitorUtil;

/**
 * 检查项 API 的取数与执行 Service，纯后端执行。
 */
public class PbdCheckItemApiQueryServiceImpl implements PbdCheckItemApiQueryService {

	/**
	 * Written to only when loadTargetObject fails to load the target form's metadata.
	 */
	private static final Log log = LogFactory.getLog(PbdCheckItemApiQueryServiceImpl.class);

	@Override
	public PbdCheckItemResult executeCheckItem(String checkItemNumber, String targetFormId, String queryField,
			String queryValue) {
		// Both query inputs are checked before any lookup, so an incomplete request fails with
		// pbd.100013 before any metadata or database work.
		if (StringUtils.isBlank(queryField) || StringUtils.isBlank(queryValue)) {
			throw new PbdCheckItemApiException("pbd.100013", ResManager.loadKDString(
					"queryField（查询字段）与 queryValue（查询值）均为必填", "PbdCheckItemApiQueryServiceImpl_7", "scm-pbd-business", new Object[0]));
		}

		// Only enabled items (enable = "1") match, so an unknown number and a disabled item both
		// end in the same pbd.400010 error.
		PbdCheckItem checkItem = PbdMonitorModelBuilder.getCheckItemByFilter(
				new QFilter("number", "=", checkItemNumber).and(new QFilter("enable", "=", "1")));
		if (checkItem == null) {
			throw new PbdCheckItemApiException("pbd.400010",
					ResManager.loadKDString("检查项不存在", "PbdCheckItemApiQueryServiceImpl_1", "scm-pbd-business", new Object[0]));
		}

		// 按检查项类型路由检查服务，未注册则直接报错
		String type = checkItem.getType();
		PbdCheckService checkService = PbdBusinessFactory.serviceOf(PbdCheckService.class, type);
		if (checkService == null) {
			throw new PbdCheckItemApiException("pbd.500001",
					ResManager.loadKDString("检查类型 {0} 的检查服务未注册", "PbdCheckItemApiQueryServiceImpl_3", "scm-pbd-business", type));
		}

		// 据 queryField/queryValue 定位唯一目标单据对象
		DynamicObject targetObj = loadTargetObject(targetFormId, queryField, queryValue, checkItem);
		// Null here means zero matches, because more than one match has already thrown pbd.400012
		// inside loadTargetObject.
		if (targetObj == null) {
			throw new PbdCheckItemApiException("pbd.400011",
					ResManager.loadKDString("未找到目标对象（{0} = {1}）", "PbdCheckItemApiQueryServiceImpl_5", "scm-pbd-business", queryField,
							queryValue));
		}

		// The target row holds only the fields selected in loadTargetObject, so a check service
		// that reads a field outside that set will not find it on the row.
		PbdCheckInput checkInput = new PbdCheckInput();
		checkInput.setTargetObj(targetObj);
		checkInput.setTargetFormId(targetFormId);

		// enrichSummary overwrites score, abnormalCount and riskLevelName on whatever result the
		// service returns, and a null result is returned unchanged.
		PbdCheckItemResult checkItemResult = checkService.check(checkItem, checkInput);
		// 补齐汇总字段（score / abnormalCount / riskLevelName）
		enrichSummary(checkItemResult, checkItem);
		return checkItemResult;
	}

	/**
	 * 据 queryField/queryValue 的 equals 过滤加载唯一目标单据对象。
	 * <p>字段集取自 {@link PbdMonitorUtil#getSelectFieldsByCheckItem}。
	 * 唯一命中取首条；未命中返回 null；多命中抛业务异常。
	 */
	private DynamicObject loadTargetObject(String targetFormId, String queryField, String queryValue,
			PbdCheckItem checkItem) {
		MainEntityType entityType;
		// Any exception from the metadata cache is logged and turned into pbd.400014, so an
		// unknown or unpublished form id reaches the caller as a business error.
		try {
			entityType = EntityMetadataCache.getDataEntityType(targetFormId);
		} catch (Exception ex) {
			log.error("loadTargetObject: 加载元数据失败 targetFormId=" + targetFormId, ex);
			throw new PbdCheckItemApiException("pbd.400014",
					ResManager.loadKDString("目标表单 {0} 不存在或未发布", "PbdCheckItemApiQueryServiceImpl_11", "scm-pbd-business", targetFormId));
		}
		// The query field must be a key in the entity type's own property collection; otherwise
		// pbd.100014 is raised before any query runs.
		if (entityType == null || entityType.getProperties().get(queryField) == null) {
			throw new PbdCheckItemApiException("pbd.100014",
					ResManager.loadKDString("目标表单 {0} 不存在字段 {1}，请使用合法的字段 Key", "PbdCheckItemApiQueryServiceImpl_13", "scm-pbd-business", targetFormId, queryField));
		}

		// 取解析/计算所需字段集 + id + queryField
		Set<String> selectFields = PbdMonitorUtil.getSelectFieldsByCheckItem(targetFormId, checkItem);
		if (selectFields.isEmpty()) {
			selectFields.add("id");
		}
		// id and the query field are always added, so the row carries its key and the matched
		// value even when the check item needs no other field; the set collapses duplicates. For
		// example, a needed set {billno} with queryField "number" selects billno, id and number.
		selectFields.add("id");
		selectFields.add(queryField);
		// The column order follows HashSet iteration and is not fixed.
		String selectStr = StringUtils.join(selectFields.toArray(), ",");

		QFilter filter = new QFilter(queryField, "=", queryValue);
		DynamicObjectCollection hits = QueryServiceHelper.query(targetFormId, selectStr,
				new QFilter[] { filter });

		// No rows means no target, and the caller turns that null into pbd.400011.
		if (hits == null || hits.isEmpty()) {
			return null;
		}
		// A target must be unique, so two or more hits are rejected rather than picking one, and
		// the error asks for a more precise field such as a code.
		if (hits.size() > 1) {
			throw new PbdCheckItemApiException("pbd.400012",
					ResManager.loadKDString("按 {0} = {1} 命中多条目标对象，请改用更精确的查询字段（如编码）", "PbdCheckItemApiQueryServiceImpl_9", "scm-pbd-business", queryField,
							queryValue));
		}
		return hits.get(0);
	}

	/**
	 * 汇总各分录的得分与异常数，并按风险等级评分匹配风险等级名称。
	 */
	private void enrichSummary(PbdCheckItemResult checkItemResult, PbdCheckItem checkItem) {
		if (checkItemResult == null) {
			return;
		}
		// Entry scores are summed and null scores are skipped. For example, entries with scores
		// 30, null and 20 and abnormal counts 1, 0 and 2 give score 50 and abnormalCount 3.
		BigDecimal totalScore = BigDecimal.ZERO;
		int abnormalCount = 0;
		List<PbdCheckItemEntryResult> entryResultList = checkItemResult.getCheckItemEntryResultList();
		if (entryResultList != null) {
			for (PbdCheckItemEntryResult entryResult : entryResultList) {
				abnormalCount += entryResult.getAbnormalIndicatorcount();
				if (entryResult.getItemscore() != null) {
					totalScore = totalScore.add(entryResult.getItemscore());
				}
			}
		}
		// The name stays empty when the item has no risk level score scheme or when no level
		// matches the total.
		String riskLevelName = "";
		Long riskLevelScoreId = checkItem.getRisklevelscoreid();
		// A null or non-positive id means no risk level score scheme is set, so the lookup is
		// skipped.
		if (riskLevelScoreId != null && riskLevelScoreId > 0) {
			DynamicObject riskLevel = PbdMonitorSchemeHelper.getDynamicObjectResult(riskLevelScoreId, totalScore);
			if (riskLevel != null) {
				riskLevelName = riskLevel.getString("name");
			}
		}
		checkItemResult.setScore(totalScore);
		checkItemResult.setAbnormalCount(abnormalCount);
		checkItemResult.setRiskLevelName(riskLevelName);
	}
}
