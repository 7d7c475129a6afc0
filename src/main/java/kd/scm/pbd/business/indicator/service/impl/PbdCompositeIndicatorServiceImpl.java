/*
 * Calculates a composite indicator by evaluating its formula over the results of the indicators
 * named in that formula. calculateWithContext parses the formula, reuses or loads the variable
 * indicators, narrows their dimensions to the composite's, and runs each through its type's
 * service on a thread pool against one shared context. innerCalCompositeIndicator then groups
 * those results by dimension value and recurses to build one result per dimension value,
 * evaluating the formula at each level. tryCal builds an indicator from custom parameters, can
 * limit it to given record ids, and strips sub-indicator results before returning.
 */
package kd.scm.pbd.business.indicator.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.scm.common.thread.IThreadPoolService;
import kd.scm.common.thread.ThreadPoolServiceFactory;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.formula.service.PbdFormulaCalService;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdDimValue;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorCalContext;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;
import kd.scm.pbd.business.indicator.model.PbdIndicatorOutputEnum;
import kd.scm.pbd.business.indicator.model.PbdIndicatorResult;
import kd.scm.pbd.business.indicator.model.PbdIndicatorTypeEnum;
import kd.scm.pbd.business.indicator.service.PbdIndicatorService;
import kd.scm.pbd.business.indicator.util.PbdIndicatorUtil;

/**
 * 综合指标计算
 */
public class PbdCompositeIndicatorServiceImpl implements PbdIndicatorService, PbdFormulaCalService {
	private static final Log log = LogFactory.getLog(PbdCompositeIndicatorServiceImpl.class);

	@Override
	public PbdIndicatorResult calculate(PbdIndicator indicator) {
		log.info("calculate.indicator: " + JSON.toJSONString(indicator));
		// Each top-level call gets a fresh context, so separate calculate calls share no stored
		// results.
		return calculateWithContext(indicator, new PbdIndicatorCalContext());
	}

	@Override
	public PbdIndicatorResult calculateWithContext(PbdIndicator indicator, PbdIndicatorCalContext context) {
		String calformula = indicator.getCalformula();
		// A blank formula skips all work, and an empty result is returned at the end.
		if (StringUtils.isNotBlank(calformula)) {
			CRFormula formulaObj = SerializationUtils.fromJsonString(calformula, CRFormula.class);
			// The variable names are indicator numbers; the set built from them drops
			// sub-indicators that the expression does not use.
			String[] variables = FormulaEngine.extractVariables(formulaObj.getExpression());
			Set<String> varIndicatorNumberSet = new HashSet<>(Arrays.asList(variables));
			// 先查所有变量指标
			List<PbdIndicator> varIndicators;
			// Attached sub-indicators are copied into a new list so the removeIf below leaves the
			// indicator's own list intact. When none are attached, they are loaded by the
			// formula's numbers and passed to setSubIndicators for reuse on later calls.
			if (!indicator.getSubIndicators().isEmpty()) {
				varIndicators = new ArrayList<>(indicator.getSubIndicators());
			} else {
				PbdIndicatorModelBuilder indicatorModelBuilder = new PbdIndicatorModelBuilder();
				varIndicators = indicatorModelBuilder.getIndicatorsByNumbers(Arrays.asList(variables));
				indicator.setSubIndicators(varIndicators);
			}
			// Keeps only indicators named in the expression; those already calculated in this
			// context are answered from its cache by calculateWithContext.
			varIndicators.removeIf(item -> !varIndicatorNumberSet.contains(item.getNumber()));

			for (PbdIndicator varIndicator : varIndicators) {
				// 逐个看变量维度是否可以替换
				if (!indicator.getIndicatorDimEntryList().isEmpty()) {
					List<PbdIndicatorDimEntry> varIndicatorDimEntryList = varIndicator.getIndicatorDimEntryList();
					varIndicator.setIndicatorDimEntryList(new ArrayList<>(indicator.getIndicatorDimEntryList().size()));
					// A variable that is not a basic indicator takes the composite's whole
					// dimension list. If this class handles it, its own calculateWithContext
					// narrows the dimensions of its basic variables in turn.
					if (!PbdIndicatorTypeEnum.BASIC_INDICATOR.getVal().equals(varIndicator.getType())) {
						// 综合指标通过被替换后的标准计算维度下钻
						varIndicator.setIndicatorDimEntryList(indicator.getIndicatorDimEntryList());
						continue;
					}
					// Maps each composite dimension id to its entry; when a dimension id occurs
					// twice, the last entry wins.
					Map<Long, PbdIndicatorDimEntry> dimId2EntryMap = new HashMap<>(indicator.getIndicatorDimEntryList().size() << 1);
					indicator.getIndicatorDimEntryList().forEach(item -> {
						PbdIndicatorDimEntry entry = dimId2EntryMap.put(item.getDim().getId(), item);
					});
					// 匹配到分析维度
					List<PbdIndicatorDimEntry> mappedList = new ArrayList<>(varIndicatorDimEntryList.size());
					// index is the position in the variable's (de-duplicated) dimension list;
					// firstMatchIndex and matchIndex are the first and last positions whose dimension
					// matched a parent dimension.
					int index = 0;
					int firstMatchIndex = -1;
					int matchIndex = -1;
					Set<Long> dimIDS = new HashSet<Long>(16);
					for (PbdIndicatorDimEntry mayReplaceIndicatorDimEntry : varIndicatorDimEntryList) {
						// 可能会出现一个维度加多个自定义筛选条件，所以要去重
						if (!dimIDS.add(mayReplaceIndicatorDimEntry.getDim().getId())) {
							continue;
						}
						PbdIndicatorDimEntry indicatorDimEntry = dimId2EntryMap.get(mayReplaceIndicatorDimEntry.getDim().getId());
						if (indicatorDimEntry != null) {
							// A matched dimension is replaced by the composite's entry, converted
							// to the variable's business object form, so the variable is filtered
							// by the composite's dimension settings.
							firstMatchIndex = firstMatchIndex < 0 ? index : firstMatchIndex;
							matchIndex = index;
							mayReplaceIndicatorDimEntry = PbdIndicatorUtil.convertIndicatorDimEntry(indicatorDimEntry, varIndicator.getBizObjectFormId());
						}
						mappedList.add(mayReplaceIndicatorDimEntry);
						index++;
					}
					// Example: the variable has dimensions A, B, C, D and the composite has B and
					// C, giving firstMatchIndex 1 and matchIndex 2. Forward matching then keeps A,
					// B, C and backward matching keeps B, C, D. With no match, matchIndex is -1,
					// so both lists are empty.
					List<PbdIndicatorDimEntry> forwardMatchList = new ArrayList<>(mappedList.subList(0, matchIndex + 1));
					List<PbdIndicatorDimEntry> backwardMatchList = firstMatchIndex < 0 ? new ArrayList<>()
							: new ArrayList<>(mappedList.subList(firstMatchIndex, mappedList.size()));
					// The context decides whether a variable keeps its unmatched leading
					// dimensions or its unmatched trailing ones.
					if (context.isForwardMatch()) {
						varIndicator.setIndicatorDimEntryList(forwardMatchList);
					} else {
						varIndicator.setIndicatorDimEntryList(backwardMatchList);
					}
				}
			}
			IThreadPoolService threadPoolService = ThreadPoolServiceFactory.create();
			List<Future<PbdIndicatorResult>> varFutures = new ArrayList<>(varIndicators.size());
			for (PbdIndicator varIndicator : varIndicators) {
				// A variable whose type has no registered service is skipped and produces no
				// result for the formula.
				PbdIndicatorService indicatorService = PbdBusinessFactory.serviceOf(PbdIndicatorService.class, varIndicator.getType());
				if (indicatorService != null) {
					// All tasks use the same context, so a result stored by one task or by a
					// nested calculation is reused by the others.
					Future<PbdIndicatorResult> varIndicatorResultFuture = threadPoolService
							.submit(() -> indicatorService.calculateWithContext(varIndicator, context), "scm.pbd.INDICATOR_WORKER");
					varFutures.add(varIndicatorResultFuture);
				}
			}
			try {
				List<PbdIndicatorResult> varIndicatorResults = new ArrayList<>(varFutures.size());
				// Results are collected in submission order, blocking on each one. The first
				// failure stops collection and is rethrown unchecked.
				for (Future<PbdIndicatorResult> varIndicatorResultFuture : varFutures) {
					varIndicatorResults.add(varIndicatorResultFuture.get());
				}
				return innerCalCompositeIndicator(varIndicatorResults, indicator, formulaObj, variables, context);
			} catch (InterruptedException | ExecutionException e) {
				log.error("计算指标{}失败", indicator.getNumber());
				throw new RuntimeException(e);
			}
		}
		return new PbdIndicatorResult();
	}

	/**
	 * Builds one level of the result. It binds variable values from the given results, builds the
	 * expression text, and recurses on the results grouped by dimension value to fill the
	 * dimension breakdown. It then runs the formula and applies output post-processing, once for
	 * every level.
	 */
	private PbdIndicatorResult innerCalCompositeIndicator(List<PbdIndicatorResult> analyzeIndicatorResults, PbdIndicator indicator, CRFormula formulaObj, String[] variables,
			PbdIndicatorCalContext context) {
		PbdIndicatorResult res = new PbdIndicatorResult();
		// An empty list ends the recursion; it also covers a composite where no variable could be
		// run.
		if (analyzeIndicatorResults.isEmpty()) {
			return res;
		}
		// LinkedHashMap keeps dimension values in the order they first appear, starting with the
		// first variable's dimension results. Results from different variables join one group when
		// their PbdDimValue keys are equal.
		Map<PbdDimValue, List<PbdIndicatorResult>> dimValue2IndicatorResultMap = new LinkedHashMap<>(analyzeIndicatorResults.get(0).getDimResults().size());
		Map<String, PbdIndicatorResult> number2ResultMap = new HashMap<>(variables.length << 2);
		// The map starts from the context's input variables, so the formula can use values that
		// are not indicators. An indicator result with the same name overrides such a value.
		Map<String, Object> curVarMap = new HashMap<>(context.getInputVarMap());
		for (PbdIndicatorResult analyzeIndicatorResult : analyzeIndicatorResults) {
			for (String variable : variables) {
				if (StringUtils.equals(analyzeIndicatorResult.getIndicatorNumber(), variable)) {
					number2ResultMap.put(variable, analyzeIndicatorResult);
					curVarMap.put(variable, analyzeIndicatorResult.getResult());
				}
			}
			for (PbdIndicatorResult dimAnalyzeIndicatorResult : analyzeIndicatorResult.getDimResults()) {
				PbdDimValue dimValue = dimAnalyzeIndicatorResult.getDimValue();
				List<PbdIndicatorResult> indicatorResults = dimValue2IndicatorResultMap.computeIfAbsent(dimValue, key -> new ArrayList<>(analyzeIndicatorResult.getDimResults().size()));
				indicatorResults.add(dimAnalyzeIndicatorResult);
			}
		}

		// The expression text is built with each variable replaced by its current value, for
		// display alongside the result.
		res.setValueExpr(exprDetail(formulaObj.getExpression(), curVarMap));
		res.setSubIndicatorResults(new ArrayList<>(number2ResultMap.values()));
		res.setIndicatorInfo(indicator);
		// The dimension value comes from the first result; at a dimension level, every result in
		// the group shares it.
		res.setDimValue(analyzeIndicatorResults.get(0).getDimValue());

		for (List<PbdIndicatorResult> indicatorResults : dimValue2IndicatorResultMap.values()) {
			// Each group holds the dimension results of all variables for one dimension value, and
			// it is calculated as a result in its own right.
			res.getDimResults().add(innerCalCompositeIndicator(indicatorResults, indicator, formulaObj, variables, context));
		}
		// If no result matched a variable, the formula is not run and the result value stays
		// unset.
		if (!number2ResultMap.isEmpty()) {
			try {
				Object curCalResult = FormulaEngine.execExcelFormula(formulaObj.getExpression(), curVarMap);
				// The Excel formula engine may return an array; parseResult keeps its first
				// element.
				res.setResult(parseResult(curCalResult));
			} catch (Exception e) {
				log.error("curVarMap:{},\n堆栈：{}", curVarMap, e.getMessage());
				String msg = ResManager.loadKDString("执行指标【{0}】表达式{1}异常：{2}。",
						"PbdCompositeIndicatorServiceImpl_0", "scm-pbd-business", new Object[] { indicator.getName(), formulaObj.getExpression(), e.getMessage() });
				throw new KDBizException(msg);
			}
		}

		return afterCalculate(res, indicator);
	}

	/**
	 * Post-processing depends on the output type: count output is passed to countResult, chain
	 * ratio rewrites the dimension results, and any other output is returned untouched.
	 */
	private PbdIndicatorResult afterCalculate(PbdIndicatorResult indicatorResult, PbdIndicator indicator) {
		if (PbdIndicatorOutputEnum.COUNT.getVal().equals(indicator.getOutput())) {
			// 处理计数指标
			PbdIndicatorUtil.countResult(indicatorResult);
		}
		if (PbdIndicatorOutputEnum.CHAIN_RATIO.getVal().equals(indicator.getOutput())) {
			// 处理环比
			PbdIndicatorUtil.returnRatioReuslt(indicatorResult.getDimResults());
		}
		return indicatorResult;
	}

	/**
	 * An empty array and any non-array value are returned as they are.
	 */
	private static Object parseResult(Object calResult) {
		if (calResult instanceof Object[]) {
			if (!ObjectUtils.isEmpty(calResult)) {
				return ((Object[]) calResult)[0];
			}
		}
		return calResult;
	}

	/**
	 * Replaces each identifier in the expression with its value from the map and copies every
	 * other character. An identifier starts with a letter and continues with letters, digits,
	 * underscores or dots. Example: with a=1.5 and b=2, a+b*2 becomes 1.5+2*2. A name with no
	 * value, including a function name such as SUM, becomes empty, so SUM(a) gives (1.5).
	 */
	private String exprDetail(String expr, Map<String, Object> varMap) {
		StringBuilder result = new StringBuilder();
		StringBuilder varName = new StringBuilder();
		boolean inVariable = false;

		for (char c : expr.toCharArray()) {
			if (inVariable) {
				if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
					varName.append(c);
				} else {
					inVariable = false;
					result.append(formatVariable(varName.toString(), varMap));
					result.append(c);
					varName.setLength(0);
				}
			} else {
				if (Character.isLetter(c)) {
					inVariable = true;
					varName.append(c);
				} else {
					result.append(c);
				}
			}
		}

		// 如果最后一个字符是变量的一部分
		if (inVariable) {
			result.append(formatVariable(varName.toString(), varMap));
		}

		return result.toString().trim();
	}

	/**
	 * A Double is shown with one decimal place, an Integer in plain form, and any other type by
	 * toString; a missing or null value gives an empty string.
	 */
	private static String formatVariable(String varName, Map<String, Object> curMap) {
		Object value = curMap.get(varName);
		if (value == null) {
			return "";
		}
		if (value instanceof Double) {
			return String.format("%.1f", value);
		} else if (value instanceof Integer) {
			return String.format("%d", value);
		} else {
			return value.toString();
		}
	}

	/**
	 * The indicator is loaded by the indicatorId custom parameter, or failing that parsed from the
	 * indicator JSON parameter. If neither yields one, null is returned.
	 */
	@Override
	public Object tryCal(String formId, CRFormula formulaObj, List<Object> tryCalDatas, Map<String, Object> customParams) {
		// 数据
		Object indicatorIdObj = customParams.get("indicatorId");
		PbdIndicator indicator = null;
		if (indicatorIdObj != null) {
			// The id may arrive as any type and is parsed through its string form, so a
			// non-numeric value throws NumberFormatException.
			Long indicatorId = Long.valueOf(String.valueOf(indicatorIdObj));
			PbdIndicatorModelBuilder pbdIndicatorModelBuilder = PbdIndicatorModelBuilder.create();
			indicator = pbdIndicatorModelBuilder.getIndicatorById(indicatorId);
		}
		if (indicator == null) {
			Object indicatorJson = customParams.get("indicator");
			if (StringUtils.isNotBlank(indicatorJson)) {
				indicator = PbdIndicatorModelBuilder.create().parseIndicatorJson(indicatorJson.toString());
			}
		}
		if (indicator == null) {
			return null;
		}
		// A formula passed in replaces the stored one, so the trial runs that formula.
		if (formulaObj != null) {
			indicator.setCalformula(SerializationUtils.toJsonString(formulaObj));
		}
		if (!ObjectUtils.isEmpty(tryCalDatas)) {
			// Restricts the trial calculation to the given record ids, replacing any existing
			// filters. The composite itself never queries, so the filter also goes on the basic
			// indicators its variables reach (loaded here by the formula's numbers when none are
			// attached).
			indicator.setFilters(Collections.singletonList(new QFilter("id", "in", tryCalDatas)));
			if (indicator.getSubIndicators().isEmpty() && StringUtils.isNotBlank(indicator.getCalformula())) {
				String expression = SerializationUtils.fromJsonString(indicator.getCalformula(), CRFormula.class).getExpression();
				indicator.setSubIndicators(PbdIndicatorModelBuilder.create().getIndicatorsByNumbers(Arrays.asList(FormulaEngine.extractVariables(expression))));
			}
			// Each basic indicator keeps its own filters and gains the id restriction, so only the
			// listed ids that also pass those filters are counted.
			for (PbdIndicator basicIndicator : PbdIndicatorUtil.recursiveGetBasicIndicators(indicator.getSubIndicators())) {
				List<QFilter> filters = new ArrayList<>(basicIndicator.getFilters());
				filters.add(new QFilter("id", "in", tryCalDatas));
				basicIndicator.setFilters(filters);
			}
		}
		// 指标
		PbdIndicatorResult indicatorResult = calculate(indicator);
		clearTryIrrelevantInfo(indicatorResult);
		return indicatorResult;
	}

	/**
	 * Empties the sub-indicator results at every dimension level, leaving the values and the
	 * dimension breakdown in place.
	 */
	private void clearTryIrrelevantInfo(PbdIndicatorResult indicatorResult) {
		// 试算 不展示 子指标
		indicatorResult.getSubIndicatorResults().clear();
		if (!ObjectUtils.isEmpty(indicatorResult.getDimResults())) {
			for (PbdIndicatorResult dimIndicatorResult : indicatorResult.getDimResults()) {
				clearTryIrrelevantInfo(dimIndicatorResult);
			}
		}
	}
}
