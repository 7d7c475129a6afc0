/*
 * Computes an indicator by querying rows of a business object, evaluating an Excel-style formula
 * over per-field value arrays, and repeating that evaluation for each group produced by splitting
 * the rows along the indicator's dimensions in list order. calculate first runs the sub-indicators
 * in parallel and loads an optional extension plugin into a context whose variable map and plugin
 * are shared by every formula evaluation. It then builds the field list, queries, applies post
 * filters, computes a total only for CAL output, and hands the rows to calDimResults. Every
 * evaluation goes through beforeExcelFormula, which may rewrite variable columns row by row, and
 * then execFormula, which parses the result type and lets the plugin adjust it. tryCal wraps
 * calculate for trial runs by restricting rows to given ids and stripping sub-indicator results.
 */
package kd.scm.pbd.business.indicator.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.list.FieldSort;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.scm.common.thread.IThreadPoolService;
import kd.scm.common.thread.ThreadPoolServiceFactory;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.QFilterUtil;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.formula.model.PbdCRFormula;
import kd.scm.pbd.business.formula.model.PbdFormulaVarPrehandle;
import kd.scm.pbd.business.formula.model.PbdFormulaVarPrehandleItem;
import kd.scm.pbd.business.formula.service.PbdFormulaCalService;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdDimEntry;
import kd.scm.pbd.business.indicator.model.PbdDimFilter;
import kd.scm.pbd.business.indicator.model.PbdDimSplitParam;
import kd.scm.pbd.business.indicator.model.PbdDimTypeEnum;
import kd.scm.pbd.business.indicator.model.PbdDimValue;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorCalContext;
import kd.scm.pbd.business.indicator.model.PbdIndicatorCalExtContext;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;
import kd.scm.pbd.business.indicator.model.PbdIndicatorOutputEnum;
import kd.scm.pbd.business.indicator.model.PbdIndicatorResult;
import kd.scm.pbd.business.indicator.model.PbdPostFilter;
import kd.scm.pbd.business.indicator.service.PbdDimSplitService;
import kd.scm.pbd.business.indicator.service.PbdIndicatorExtensionService;
import kd.scm.pbd.business.indicator.service.PbdIndicatorService;
import kd.scm.pbd.business.indicator.util.PbdIndicatorUtil;
import kd.scm.pbd.business.indicator.util.PbdPostFilterExecutor;

/**
 * 指标计算服务
 */
public class PbdBaseIndicatorServiceImpl implements PbdIndicatorService, PbdFormulaCalService {

    private static final Log log = LogFactory.getLog(PbdBaseIndicatorServiceImpl.class);

    /**
     * Matches a whole-word, lower-case call of count on one identifier, allowing spaces inside the
     * parentheses. For example, "sum(amt)/count( billno )" matches, while "COUNT(billno)" and
     * "count(a+b)" do not.
     */
    private static final String PATTERN_DESC = "\\bcount\\s*\\(\\s*([a-zA-Z_][a-zA-Z0-9_]*)\\s*\\)";
    
    private static final Pattern PATTERN = Pattern.compile(PATTERN_DESC);

    /**
     * Returns null when the indicator has no formula. Otherwise the result holds the total value
     * (CAL output only) and a tree of per-dimension results. It then passes through afterCalculate
     * for COUNT and CHAIN_RATIO post-processing and for the plugin hook.
     */
    @Override
    public PbdIndicatorResult calculate(PbdIndicator indicator) {
        // Runs before the blank-formula check, so sub-indicators are computed and the plugin is
        // instantiated even when this method later returns null.
        PbdIndicatorCalExtContext calExtContext = beforeCalculate(indicator);
        log.info("calculate.indicator: " + JSON.toJSONString(indicator));
        long start = System.currentTimeMillis();

        // 查询指标配置的业务对象，指标的计算公式字段，指标的最大返回行数，指标的所有维度字段及关联字段
        String calformula = indicator.getCalformula();
        // A blank formula skips the query entirely; control falls through to the final timing log
        // and a null return.
        if (StringUtils.isNotBlank(calformula)) {
            PbdCRFormula formulaObj = SerializationUtils.fromJsonString(calformula, PbdCRFormula.class);
            // 所需字段（下标值也需要，非最终的计算维度）
            String[] variables = FormulaEngine.extractVariables(formulaObj.getExpression());
            // The set removes duplicates: a field named in the expression and also used as a
            // dimension or sort field is selected only once.
            Set<String> selectFields = new HashSet<String>(Arrays.asList(variables));
            // 删除子指标代码
            selectFields.removeIf(item -> indicator.getSubIndicators().stream()
                .anyMatch(subIndicator -> subIndicator.getNumber().equals(item)));
            // 维度及关联字段
            Map<String, Set<String>> dim2RelatedFieldsMap =
                getDimAndRelatedFields(indicator.getIndicatorDimEntryList(), indicator.getBizObjectFormId());
            // Dimension fields must be selected so calDimResults can split on them and
            // buildDimValue can read their values from each group's first row.
            selectFields.addAll(dim2RelatedFieldsMap.keySet());
            // 加上排序字段
            selectFields
                .addAll(indicator.getFieldSorts().stream().map(FieldSort::getFieldName).collect(Collectors.toSet()));
            // Related fields, such as a dimension's number, name or id, are queried so
            // buildDimValue can copy them into the dimension value's related field map.
            dim2RelatedFieldsMap.forEach((key, value) -> {
                selectFields.addAll(value);
            });
            List<PbdPostFilter> postFilters = indicator.getPostFilters();
            // Post-filter fields are selected only because the in-memory filter applied after the
            // query needs them in each row.
            if (!ObjectUtils.isEmpty(postFilters)) {
                // 如果需要二次过滤则去把过滤字段也查出来
                selectFields.addAll(PbdPostFilterExecutor.collectPostFilterFields(postFilters, indicator.getBizObjectFormId()));
            }
            // 查询条件
            List<QFilter> filters = PbdIndicatorUtil.getBasicFilters(indicator);

            // 公式中出现count(xxx)时去重查询
            Matcher m = PATTERN.matcher(formulaObj.getExpression());
            // Only the presence of a count(...) call matters, so a single find is enough. When
            // none appears, null is passed and the query carries no distinct option.
            WithDistinctable distinctable = m.find() ? WithDistinctable.get() : null;

            ORM orm = ORM.create();
            // A maxReturnData of zero or less falls back to 100000 rows; for example, 0 gives
            // 100000 and 500 gives 500. The DataSet is closed when this block ends, including on
            // the early return from inside it.
            try (DataSet ds = orm.queryDataSet(RequestContext.get().getTraceId(), indicator.getBizObjectFormId(),
                StringUtils.join(selectFields.toArray(), ","), filters.toArray(new QFilter[0]), indicator.getOrderbys(),
                indicator.getMaxReturnData() <= 0 ? 100000 : indicator.getMaxReturnData(), distinctable)) {
                log.info("calAnalyzeIndicatorResult.查询耗时：" + (System.currentTimeMillis() - start) + "ms");

                // workingDs is the post-filtered view of the query. Both the total and all
                // dimension results are computed from it, never from ds directly.
                try (DataSet workingDs = PbdPostFilterExecutor.filterDataSet(ds, indicator.getPostFilters(), indicator.getBizObjectFormId())) {
                    PbdIndicatorResult result = new PbdIndicatorResult();
                    // Outputs other than CAL leave the top-level result empty and carry values
                    // only in the dimension results.
                    if (PbdIndicatorOutputEnum.CAL.getVal().equals(indicator.getOutput())) {
                        // 实际值
                        Map<String, List<Object>> totalTempVarMap = new HashMap<>(selectFields.size() << 2);
                        // Iterates a copy so workingDs remains available for the later
                        // calDimResults pass.
                        try (DataSet copyDs = workingDs.copy()) {
                            for (Row row : copyDs) {
                                for (String field : selectFields) {
                                    List<Object> valueList = totalTempVarMap.computeIfAbsent(field, key -> new ArrayList<>());
                                    valueList.add(row.get(field));
                                }
                            }
                            Map<String, Object> totalVarMap = new HashMap<>(totalTempVarMap.size() << 2);
                            // Sub-indicator and plugin variables go in first, so a queried field
                            // with the same name replaces them.
                            totalVarMap.putAll(calExtContext.getExtVarMap());
                            // The map is empty only when no rows came back. Variable prehandling
                            // and the plugin's beforeExecFormula hook are then skipped, and only
                            // the external variables reach the formula.
                            if (!totalTempVarMap.isEmpty()) {
                                beforeExcelFormula(indicator, formulaObj, totalTempVarMap, null, calExtContext);
                                totalTempVarMap.forEach((key, value) -> {
                                    // The formula engine receives each field as an array, so
                                    // aggregate functions such as sum(amt) see every row's value.
                                    totalVarMap.put(key, value.toArray());
                                });
                            }
                            // 执行公式
                            if (!totalVarMap.isEmpty()) {
                                // Any formula failure is rethrown as a KDBizException that names
                                // the indicator and expression. The variable map is logged first
                                // to aid diagnosis.
                                Object totalCalResult;
                                try {
                                    totalCalResult = execFormula(formulaObj, totalVarMap, calExtContext, indicator.getResulttype());
                                } catch (Exception e) {
                                    log.error("totalVarMap:{},\n堆栈：{}", totalVarMap, e.getMessage());
                                    String msg = ResManager.loadKDString("执行指标【{0}】表达式{1}异常：{2}。",
                                        "PbdBaseIndicatorServiceImpl_0", "scm-pbd-business", // 指标计算异常
                                        indicator.getName(), formulaObj.getExpression(), e.getMessage());
                                    throw new KDBizException(msg);
                                }
                                result.setResult(totalCalResult);
                            }
                        }
                    }
                    // The indicator is attached even when no total was computed, so downstream
                    // post-processing can read its output type and settings.
                    result.setIndicatorInfo(indicator);
                    // The recursion starts at the first dimension. It receives the post-filtered
                    // rows, the same selected fields and the related-field map built above.
                    List<PbdIndicatorResult> dimResults =
                        calDimResults(indicator, workingDs, selectFields, dim2RelatedFieldsMap, formulaObj, 0, calExtContext);
                    result.setDimResults(dimResults);
                    // The return happens inside both try blocks, so workingDs and ds are closed
                    // after afterCalculate has finished with the result.
                    return afterCalculate(result, indicator, calExtContext);
                }
            }
        }
        // Reached only when the formula is blank.
        log.info("calAnalyzeIndicatorResult.总耗时：" + (System.currentTimeMillis() - start) + "ms");
        return null;
    }

    /**
     * The raw engine value is first converted by parseResult to the configured result type. A
     * plugin, when present, receives that converted value along with the same variable map and may
     * replace it.
     */
    private static Object execFormula(PbdCRFormula formulaObj, Map<String, Object> varMap, PbdIndicatorCalExtContext calExtContext, String resulttype) {
        Object result = FormulaEngine.execExcelFormula(formulaObj.getExpression(), varMap);
        result = PbdIndicatorUtil.parseResult(result, resulttype);
        PbdIndicatorExtensionService indicatorExtensionService = calExtContext.getIndicatorExtensionService();
        if (indicatorExtensionService != null) {
            result = indicatorExtensionService.execFormula(formulaObj, varMap, calExtContext, result);
        }
        return result;
    }

    /**
     * Loads the configured plugin class by name and calls its no-argument constructor. Any
     * failure, including a missing class, a missing constructor or a class that does not implement
     * the interface, is logged as a warning and yields null, so the calculation goes on without a
     * plugin.
     */
    private static PbdIndicatorExtensionService
        instanceIndicatorExtensionService(PbdIndicator indicator) {
        // 如果配置了实例类，则根据指标实例化插件
        if (StringUtils.isNotBlank(indicator.getPluginName())) {
            try {
                Class<?> extensionClass = Class.forName(indicator.getPluginName());
                return (PbdIndicatorExtensionService)extensionClass.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                // 实例化失败不阻断计算流程
                log.warn("indicatorExtensionService init error:", ExceptionUtil.getStackTrace(e));
            }
        }
        return null;
    }

    /**
     * 计算完之后的处理
     * 
     * @param indicatorResult
     * @param indicator
     * @param calExtContext
     */
    private PbdIndicatorResult
        afterCalculate(PbdIndicatorResult indicatorResult, PbdIndicator indicator, PbdIndicatorCalExtContext calExtContext) {
        // The two output checks compare against different enum values, so at most one of them
        // applies. COUNT derives statistics on the whole result, while CHAIN_RATIO works on the
        // dimension result list.
        if (PbdIndicatorOutputEnum.COUNT.getVal().equals(indicator.getOutput())) {
            // 计算统计项
            PbdIndicatorUtil.countResult(indicatorResult);
        }
        if (PbdIndicatorOutputEnum.CHAIN_RATIO.getVal().equals(indicator.getOutput())) {
            // 计算环比
            PbdIndicatorUtil.returnRatioReuslt(indicatorResult.getDimResults());
        }
        // The plugin hook runs last and may return a different result object, which becomes the
        // return value.
        PbdIndicatorExtensionService indicatorExtensionService = calExtContext.getIndicatorExtensionService();
        if (indicatorExtensionService != null) {
            indicatorResult = indicatorExtensionService.afterCalculate(indicatorResult, indicator, calExtContext);
        }
        return indicatorResult;
    }

    /**
     * 执行公式前的预处理工作，按变量预处理条目计算并替换变量值
     * 
     * @param indicator
     * @param formulaObj
     * @param totalVarMap
     * @param dimValue
     * @param calExtContext
     */
    private static void beforeExcelFormula(PbdIndicator indicator, PbdCRFormula formulaObj,
        Map<String, List<Object>> totalVarMap, PbdDimValue dimValue, PbdIndicatorCalExtContext calExtContext) {
        // Each prehandle item rewrites one variable by evaluating its own expression row by row.
        // For example, an item with variable "amt2" and expression "amt*qty", given amt=[10,5] and
        // qty=[1,2], stores amt2=[10,10].
        PbdFormulaVarPrehandle formulaVarPrehandle = formulaObj.getFormulaVarPrehandle();
        if (formulaVarPrehandle != null) {
            List<PbdFormulaVarPrehandleItem> varPrehandleItems = formulaVarPrehandle.getVarPrehandleItems();
            // 计算轮数
            int valueCount = 0;
            for (List<Object> values : totalVarMap.values()) {
                valueCount = Math.max(valueCount, values.size());
            }
            // 逐条执行预处理公式
            for (PbdFormulaVarPrehandleItem varItem : varPrehandleItems) {
                CRFormula handleFormula = varItem.getHandleFormula();
                // Items without an expression or a target variable are skipped and leave the map
                // unchanged.
                if (handleFormula != null && StringUtils.isNotBlank(handleFormula.getExpression())
                    && StringUtils.isNotBlank(varItem.getVariable())) {
                    List<Object> newValaues = new ArrayList<>(valueCount);
                    for (int i = 0; i < valueCount; i++) {
                        String varItemExpression = handleFormula.getExpression();
                        // 解析公式变量
                        String[] variables = FormulaEngine.extractVariables(varItemExpression);
                        Map<String, Object> itemVarMap = new HashMap<>(variables.length << 1);
                        for (String variable : variables) {
                            List<Object> varValueList = totalVarMap.get(variable);
                            // Only column values from this map are passed. Sub-indicator results
                            // and other external variables are not visible to prehandle
                            // expressions, and a list shorter than the current round simply omits
                            // that variable.
                            if (!ObjectUtils.isEmpty(varValueList) && varValueList.size() > i) {
                                itemVarMap.put(variable, varValueList.get(i));
                            }
                        }
                        // 执行公式
                        try {
                            // One value is produced per round, so the replacement list keeps the
                            // row count. A failure in any round aborts the whole calculation with
                            // a KDBizException.
                            Object varResult = FormulaEngine.execExcelFormula(varItemExpression, itemVarMap);
                            newValaues.add(varResult);
                        } catch (Exception e) {
                            log.error("itemVarMap:{},\n堆栈：{}", itemVarMap, e.getMessage());
                            String msg = ResManager.loadKDString("执行指标【{0}】表达式{1}异常：{2}。",
                                "PbdBaseIndicatorServiceImpl_0", "scm-pbd-business", // 指标计算异常
                                indicator.getName(), varItemExpression, e.getMessage());
                            throw new KDBizException(msg);
                        }
                    }
                    // 用预处理结果替换变量值
                    totalVarMap.put(varItem.getVariable(), newValaues);
                }
            }
        }
        // 扩展插件
        PbdIndicatorExtensionService indicatorExtensionService = calExtContext.getIndicatorExtensionService();
        // The plugin hook runs whether or not any prehandling was configured. It receives the
        // dimension value of the current group, or null for the total.
        if (indicatorExtensionService != null) {
            indicatorExtensionService.beforeExecFormula(formulaObj, totalVarMap, dimValue, calExtContext);
        }
    }
    
    /**
     * Sub-indicator results are placed in a new context's variable map before the plugin sees that
     * context.
     */
    private PbdIndicatorCalExtContext beforeCalculate(PbdIndicator indicator) {
        PbdIndicatorCalExtContext indicatorCalExtContext = new PbdIndicatorCalExtContext();
        // 计算公式中子指标的结果（没有按维度，直接运算出结果一个值）
        Map<String, Object> indicatorNumber2ResultMap = calSubIndicatorForBase(indicator.getSubIndicators());
        indicatorCalExtContext.getExtVarMap().putAll(indicatorNumber2ResultMap);    
        // 计算之前的扩展逻辑
        PbdIndicatorExtensionService indicatorExtensionService = instanceIndicatorExtensionService(indicator);
        if (indicatorExtensionService != null) {
            indicatorCalExtContext.setIndicatorExtensionService(indicatorExtensionService);
            // The plugin may return a different context, which is then used as is. If it returns
            // null, a fresh context holding only the plugin is used, and that context carries no
            // sub-indicator values.
            indicatorCalExtContext = indicatorExtensionService.beforeCalculate(indicator, indicatorCalExtContext);
            // 如果是空，则实例化初始空值
            if (indicatorCalExtContext == null) {
                indicatorCalExtContext = new PbdIndicatorCalExtContext();
                indicatorCalExtContext.setIndicatorExtensionService(indicatorExtensionService);
            }    
        }
        return indicatorCalExtContext;
    }

    /**
     * 计算子指标
     * 
     * @param subIndicators
     * @return
     */
    private Map<String, Object> calSubIndicatorForBase(List<PbdIndicator> subIndicators) {
        // Results are keyed by sub-indicator number, which is the variable name the formula uses;
        // calculate removes those names from the selected fields.
        Map<String, Object> res = new HashMap<String, Object>();
        // 子指标共享计算上下文
        PbdIndicatorCalContext context = new PbdIndicatorCalContext();
        // Each sub-indicator is calculated on a pool thread, and all tasks receive the same shared
        // context instance.
        IThreadPoolService threadPoolService = ThreadPoolServiceFactory.create();
        List<Future<PbdIndicatorResult>> varFutures = new ArrayList<>(subIndicators.size());
        for (PbdIndicator subIndicator : subIndicators) {
            PbdIndicatorService indicatorService =
                PbdBusinessFactory.serviceOf(PbdIndicatorService.class, subIndicator.getType());
            // A sub-indicator type without a registered service is skipped and has no entry in the
            // returned map.
            if (indicatorService != null) {
                Future<PbdIndicatorResult> varIndicatorResultFuture = threadPoolService.submit(() -> indicatorService.calculateWithContext(subIndicator, context), "scm.pbd.INDICATOR_WORKER");
                varFutures.add(varIndicatorResultFuture);
            }
        }
        try {
            // Futures are awaited in submission order. The first failure or interruption is logged
            // and rethrown as a RuntimeException without waiting for the remaining futures. An
            // empty sub-indicator list yields an empty map.
            for (Future<PbdIndicatorResult> varIndicatorResultFuture : varFutures) {
                PbdIndicatorResult indicatorResult = varIndicatorResultFuture.get();
                // If two sub-indicators report the same number, the later one in the list
                // overwrites the earlier value.
                res.put(indicatorResult.getIndicatorNumber(), indicatorResult.getResult());
            }
            return res;
        } catch (InterruptedException | ExecutionException e) {
            log.error("calSubIndicatorForBase计算指标失败", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 维度字段关联的维度条目
     * 
     * @param bizObjectFormId
     * @param indicatorDimEntry
     * @return
     */
    private static PbdDimEntry getMappingDimEntry(String bizObjectFormId, PbdIndicatorDimEntry indicatorDimEntry) {
        // The first dimension entry whose form id equals the indicator's business object wins.
        // Null means the dimension has no mapping for this object.
        for (PbdDimEntry entry : indicatorDimEntry.getDim().getDimEntryList()) {
            if (StringUtils.equals(bizObjectFormId, entry.getFormId())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 根据结果集及维度列表的下标分组返回标准类型计算结果
     *
     * @param indicator
     * @param dataSet
     * @param selectFields
     * @param dim2RelatedFieldsMap
     * @param formulaObj
     * @param dimIndex
     * @param calExtContext
     * @return
     */
    private static List<PbdIndicatorResult> calDimResults(PbdIndicator indicator, DataSet dataSet,
        Set<String> selectFields, Map<String, Set<String>> dim2RelatedFieldsMap, PbdCRFormula formulaObj,
        int dimIndex, PbdIndicatorCalExtContext calExtContext) {
        // Handles the dimension at dimIndex and recurses for deeper ones. The result is a list
        // with one entry per non-empty, range-accepted group, each carrying its children.
        long start = System.currentTimeMillis();
        List<PbdIndicatorResult> res = new ArrayList<>(64);
        // 时间维、插件维需要收集维度字段值用于拆分
        List<Object> fieldValues = new ArrayList<>(1024);
        // Values of the dimension field are gathered only for time and plugin dimensions, whose
        // split services need them. The copy keeps dataSet usable for the split below.
        try (DataSet copyDs = dataSet.copy()) {
            PbdDimEntry dimEntry = null;
            if (!indicator.getIndicatorDimEntryList().isEmpty()) {
                // dimIndex must be below the list size; callers guarantee this by starting at 0
                // and recursing only while a deeper dimension exists.
                PbdIndicatorDimEntry dimInput = indicator.getIndicatorDimEntryList().get(dimIndex);
                boolean isTimeDim = PbdDimTypeEnum.TIMEDIM.getVal().equals(dimInput.getDim().getDimType());
                if (isTimeDim || PbdDimTypeEnum.PLUGIN.getVal().equals(dimInput.getDim().getDimType())) {
                    dimEntry = getMappingDimEntry(indicator.getBizObjectFormId(), dimInput);
                }
            }
            // For field-type or unmapped dimensions dimEntry stays null, so fieldValues is passed
            // on empty.
            if (dimEntry != null) {
                for (Row row : copyDs) {
                    fieldValues.add(row.get(dimEntry.getField()));
                }
            }
        }
        // 单维和多维统一处理
        if (!indicator.getIndicatorDimEntryList().isEmpty()) {
            PbdIndicatorDimEntry indicatorDimEntry = indicator.getIndicatorDimEntryList().get(dimIndex);
            String bizObjectFormId = indicator.getBizObjectFormId();
            PbdDimEntry mappingDimEntry = getMappingDimEntry(bizObjectFormId, indicatorDimEntry);
            PbdDimSplitParam dimSplitParam = new PbdDimSplitParam();
            dimSplitParam.setIndicatorDimEntry(indicatorDimEntry);
            dimSplitParam.setBizObjectFormId(bizObjectFormId);
            dimSplitParam.setFieldValues(fieldValues);
            dimSplitParam.setMappingDimEntry(mappingDimEntry);
            dimSplitParam.setOrderBys(indicator.getOrderbys());
            DataSet[] splitDataSets;
            // Without a mapping the whole set is treated as one group. buildDimValue then returns
            // an empty dimension value for it.
            if (mappingDimEntry == null) { // 常规维找不到，只能使用兼容方案，不进行二次分割了 
                splitDataSets = new DataSet[] {dataSet};
            } else if (PbdDimTypeEnum.FIELD.getVal().equals(indicatorDimEntry.getDim().getDimType())) {
                // Field-type dimensions split by group on the mapped field, giving one DataSet per
                // distinct field value.
                splitDataSets = dataSet.splitByGroup(new String[] {mappingDimEntry.getField()});
            } else {
                // Other dimension types use the split service registered for their type. When no
                // service exists, the whole set again becomes a single group.
                PbdDimSplitService splitService =
                    PbdBusinessFactory.serviceOf(PbdDimSplitService.class, indicatorDimEntry.getDim().getDimType());
                if (splitService == null) {
                    splitDataSets = new DataSet[] {dataSet};
                } else {
                    List<PbdDimFilter> dimFilters = splitService.split(dimSplitParam);
                    // The filters are stored on the indicator's shared dimension entry. At deeper
                    // levels that entry is split again for every parent group, and each split
                    // overwrites the previous filters.
                    indicatorDimEntry.setDimFilters(dimFilters);
                    // Filters whose QFilter is null produce no expression, so the number of split
                    // groups can be smaller than the number of dimension filters.
                    List<String> filterExp = getFilterExps(dimFilters);
                    splitDataSets = dataSet.splitByFilter(filterExp.toArray(new String[0]), false);
                }
            }
            // A working copy is taken so matchDimFilterValue can remove matched filters without
            // touching the entry's list. It is shared by all groups of this call, so each filter
            // is matched at most once.
            List<PbdDimFilter> tempDimFilters = new ArrayList<>(indicatorDimEntry.getDimFilters());
            for (int i = 0; i < splitDataSets.length; i++) {
                // Each group DataSet is closed once its result is built, whether or not it
                // produced one.
                try (DataSet splitDataSet = splitDataSets[i]) {
                    PbdIndicatorResult dimResult = new PbdIndicatorResult();
                    // 有下一级维度，先递归
                    if (dimIndex < indicator.getIndicatorDimEntryList().size() - 1) {
                        // The recursion gets a copy because splitDataSet is still iterated below
                        // to collect this level's values.
                        try (DataSet copySplitDs = splitDataSet.copy()) {
                            List<PbdIndicatorResult> nextAnalyzeIndicatorResult = calDimResults(indicator, copySplitDs,
                                selectFields, dim2RelatedFieldsMap, formulaObj, dimIndex + 1, calExtContext);
                            dimResult.setDimResults(nextAnalyzeIndicatorResult);
                        }
                    }
                    // 实际值
                    Map<String, List<Object>> tempVarMap = new HashMap<>(selectFields.size() << 2);
                    PbdDimValue dimValue = null;
                    // splitDataSetCopy stays unconsumed so matchDimFilterValue can filter it while
                    // the loop iterates splitDataSet itself.
                    try (DataSet splitDataSetCopy = splitDataSet.copy()) {
                        for (Row row : splitDataSet) {
                            for (String field : selectFields) {
                                List<Object> valueList = tempVarMap.computeIfAbsent(field, key -> new ArrayList<Object>());
                                valueList.add(row.get(field));
                            }
                            // The dimension value is derived from the first row of the group only.
                            if (dimValue == null) {
                                dimValue = buildDimValue(row, splitDataSetCopy, mappingDimEntry, indicatorDimEntry,
                                    tempDimFilters, dim2RelatedFieldsMap);
                            }
                        }
                    }
                    // A group with no rows never builds a dimension value, so empty groups produce
                    // no result at this level.
                    if (dimValue != null) {
                        dimResult.setDimValue(dimValue);
                        beforeExcelFormula(indicator, formulaObj, tempVarMap, dimValue, calExtContext);
                        Map<String, Object> varMap = new HashMap<>(tempVarMap.size() << 2);
                        // As for the total, external variables are added first and same-named
                        // columns override them.
                        varMap.putAll(calExtContext.getExtVarMap());
                        tempVarMap.forEach((key, value) -> {
                            varMap.put(key, value.toArray());
                        });
                        // 执行公式
                        if (!varMap.isEmpty()) {
                            try {
                                Object calResult = execFormula(formulaObj, varMap, calExtContext, indicator.getResulttype());
                                // execFormula has already applied parseResult, and the value is
                                // converted once more here with the same result type.
                                dimResult.setResult(PbdIndicatorUtil.parseResult(calResult, indicator.getResulttype()));
                            } catch (Exception calException) {
                                log.error("varMap:{},\n堆栈：{}", varMap, calException.getMessage());
                                String msg = ResManager.loadKDString("执行指标【{0}】表达式{1}异常：{2}。",
                                    "PbdBaseIndicatorServiceImpl_0", "scm-pbd-business", // 指标计算异常
                                    indicator.getName(), formulaObj.getExpression(), calException.getMessage());
                                throw new KDBizException(msg);
                            }
                        }
                        dimResult.setIndicatorInfo(indicator);
                        // 收集结果
                        if (dimResult.filterByRange(indicator)) {
                            res.add(dimResult);
                        }
                    }
                }
            }
        }
        log.info("calGroupAnalyzeIndicatorResult.计算总耗时：" + (System.currentTimeMillis() - start) + "ms");
        return res;
    }

    /**
     * 维度过滤条件转换成string
     * 
     * @param dimFilters
     * @return
     */
    private static List<String> getFilterExps(List<PbdDimFilter> dimFilters) {
        // Converts each dimension filter into a filter string that DataSet.splitByFilter can take.
        // Filters without a QFilter are left out, so the output list can be shorter than the input
        // and its positions follow only the filters that have one.
        List<String> filterExp = new ArrayList<>(dimFilters.size());
        for (PbdDimFilter dimFilter : dimFilters) {
            QFilter filter = dimFilter.getFilter();
            if (filter != null) {
                filterExp.add(filter.__toStringWithParamEncode(getObjectStringFunction()));
            }
        }
        return filterExp;
    }

    /**
     * Parameter values are encoded inline into the filter text. A Date becomes a to_date call with
     * its value formatted as yyyy-MM-dd HH:mm:ss, and any other value goes through
     * QFilterUtil.parametertoString.
     */
    private static Function<Object, String> getObjectStringFunction() {
        return value -> {
            if (value instanceof Date) {
                return "to_date('" + DateUtil.date2str((Date)value, "yyyy-MM-dd HH:mm:ss")
                    + "','yyyy-MM-dd HH:mm:ss')";
            } else {
                return QFilterUtil.parametertoString(value);
            }
        };
    }

    /**
     * 构建维度变量
     * 
     * @param row
     * @param splitDataSetCopy
     * @param mappingDimEntry
     * @param indicatorDimEntry
     * @param tempDimFilters
     * @param dim2RelatedFieldsMap
     * @return
     */
    private static PbdDimValue buildDimValue(Row row, DataSet splitDataSetCopy, PbdDimEntry mappingDimEntry,
        PbdIndicatorDimEntry indicatorDimEntry, List<PbdDimFilter> tempDimFilters,
        Map<String, Set<String>> dim2RelatedFieldsMap) {
        // Without a mapped field the returned value is empty but non-null. The caller still
        // evaluates the formula and records a result for such a group.
        PbdDimValue dimValue = new PbdDimValue();

        if (mappingDimEntry != null && !StringUtils.isBlank(mappingDimEntry.getField())) {
            String mappingDimField = mappingDimEntry.getField();
            // Field dimensions take the value straight from the row. Other types must find which
            // dimension filter this group came from.
            boolean isFieldDimType = PbdDimTypeEnum.FIELD.getVal().equals(indicatorDimEntry.getDim().getDimType());
            if (isFieldDimType) {
                // 字段维直接取维度字段的值作为计算字段维的具体维度值
                dimValue.setValue(row.get(mappingDimField));
            } else {
                // 给维度赋值，与维度过滤列表顺序绑定是靠不住的，需要匹配下拿到返回顺序
                matchDimFilterValue(dimValue, splitDataSetCopy, mappingDimField, tempDimFilters);
            }
            // Related field values come from the first row of the group, the same row that
            // supplied the dimension value.
            Map<String, Object> relatedFieldValueMap = new HashMap<>(16);
            Set<String> relatedFields = dim2RelatedFieldsMap.get(mappingDimField);
            if (relatedFields != null) {
                for (String relatedField : relatedFields) {
                    relatedFieldValueMap.put(relatedField, row.get(relatedField));
                    // For a field dimension mapped to "supplier", the related field
                    // "supplier.name" supplies the display name. Other dimension types keep the
                    // name set by their matched filter.
                    if (isFieldDimType && (mappingDimField + ".name").equals(relatedField)) {
                        dimValue.setName(row.getString(relatedField));
                    }
                }
            }
            // When no name was found, the value's string form is used, so a null value gives the
            // name "null".
            if (StringUtils.isBlank(dimValue.getName())) {
                dimValue.setName(String.valueOf(dimValue.getValue()));
            }
            dimValue.setDimNumber(indicatorDimEntry.getDim().getNumber());
            dimValue.setRelatedFieldValueMap(relatedFieldValueMap);
            return dimValue;
        }
        return dimValue;
    }

    /**
     * 维值过滤列表的返回顺序靠不住，需要匹配结果
     * 
     * @param dimValue
     * @param splitDataSetCopy
     * @param mappingDimField
     * @param tempDimFilters
     */
    private static void matchDimFilterValue(PbdDimValue dimValue, DataSet splitDataSetCopy, String mappingDimField,
        List<PbdDimFilter> tempDimFilters) {
        // Tests each remaining filter against the group and takes the value and name of the first
        // filter whose filtered rows give a positive count on the dimension field. Removing the
        // match leaves the next groups to pick from the filters not yet used.
        Iterator<PbdDimFilter> iterator = tempDimFilters.iterator();
        while (iterator.hasNext()) {
            PbdDimFilter dimFilter = iterator.next();
            QFilter filter = dimFilter.getFilter();
            if (filter != null) {
                // A new copy is filtered for each candidate, so splitDataSetCopy stays intact for
                // the next filter.
                try (DataSet filterDs = splitDataSetCopy.copy()
                    .filter(filter.__toStringWithParamEncode(getObjectStringFunction()))) {
                    if (filterDs.count(mappingDimField, true) > 0) {
                        dimValue.setValue(dimFilter.getValue());
                        dimValue.setName(dimFilter.getName());
                        // 找到就删除，避免重复匹配
                        iterator.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * 指标维度对应字段及其关联字段
     * 
     * @param indicatorDimEntryList
     * @param bizObjectFormId
     * @return
     */
    private static Map<String, Set<String>> getDimAndRelatedFields(List<PbdIndicatorDimEntry> indicatorDimEntryList,
        String bizObjectFormId) {
        // The LinkedHashMap keeps dimension order. Two dimensions mapped to the same field share
        // one related-field set.
        Map<String, Set<String>> res = new LinkedHashMap<>(indicatorDimEntryList.size() << 2);
        TreeNode rootTreeNode = null;
        for (PbdIndicatorDimEntry indicatorDimEntry : indicatorDimEntryList) {
            PbdDimEntry mappingDimEntry = getMappingDimEntry(bizObjectFormId, indicatorDimEntry);
            if (mappingDimEntry != null) {
                Set<String> relatedFields = res.computeIfAbsent(mappingDimEntry.getField(), key -> new HashSet<String>(64));
                if (mappingDimEntry.getRelatedFields().isEmpty()) {
                    // The property tree of the business object is built lazily, at most once per
                    // call, and only when some dimension has no configured related fields.
                    if (rootTreeNode == null) {
                        rootTreeNode = PbdIndicatorModelBuilder.buildDynamicPropertyTreeNode(bizObjectFormId);
                    }
                    visitNode(rootTreeNode, mappingDimEntry.getField(), relatedFields);
                } else {
                    relatedFields.addAll(mappingDimEntry.getRelatedFields());
                }
                // Blank field names are dropped so they never reach the query's select list.
                relatedFields.removeIf(StringUtils::isBlank);
            }
        }
        return res;
    }

    /**
     * Searches the property tree depth first for the node whose id equals the dimension field and
     * adds its leaf children whose id is the prefix plus ".number", ".name" or ".id". For field
     * "supplier", the child "supplier.name" is added and "supplier.address" is not. Descent stops
     * at the matching node.
     */
    private static void visitNode(TreeNode srcBillNode, String dimField, Set<String> relatedFields) {
        List<TreeNode> children = srcBillNode.getChildren();
        if (!ObjectUtils.isEmpty(children)) {
            for (TreeNode node : children) {
                if (StringUtils.equals(node.getId(), dimField) && node.getChildren() != null) {
                    for (TreeNode child : node.getChildren()) {
                        int subIndex = child.getId().lastIndexOf(".");
                        if (subIndex > 0) {
                            String prefix = child.getId().substring(0, subIndex);
                            // 关联字段取维度字段下的编码/名称/id
                            List<String> relateFieldsCandidates =
                                Arrays.asList(prefix + ".number", prefix + ".name", prefix + ".id");
                            if (ObjectUtils.isEmpty(child.getChildren())
                                && relateFieldsCandidates.contains(child.getId())) {
                                relatedFields.add(child.getId());
                            }
                        }
                    }
                } else {
                    visitNode(node, dimField, relatedFields);
                }
            }
        }
    }

    /**
     * Evaluates a trial formula: the indicator comes from the "indicator" JSON parameter or else
     * is loaded by "indicatorId". null is returned when neither yields an indicator, or when
     * calculate finds no formula.
     */
    @Override
    public Object tryCal(String formId, CRFormula formulaObj, List<Object> tryCalDatas,
        Map<String, Object> customParams) {
        String indicatorJson = (String)customParams.get("indicator");
        PbdIndicator indicator;
        if (StringUtils.isNotBlank(indicatorJson)) {
            PbdIndicatorModelBuilder builder = new PbdIndicatorModelBuilder();
            indicator = builder.parseIndicatorJson(indicatorJson);
        } else {
            Object indicatorIdObj = customParams.get("indicatorId");
            if (indicatorIdObj == null) {
                return null;
            }
            // String.valueOf lets the id arrive as a number or a numeric string; a non-numeric
            // value throws NumberFormatException.
            Long indicatorId = Long.valueOf(String.valueOf(indicatorIdObj));
            indicator = PbdIndicatorModelBuilder.create().getIndicatorById(indicatorId);
            if (indicator == null) {
                return null;
            }
        }
        // 单据id筛选
        if (!ObjectUtils.isEmpty(tryCalDatas)) {
            // Existing filters are kept in a new list and an id restriction is appended, so only
            // the given bills are calculated.
            List<QFilter> filters = new ArrayList<>(
                ObjectUtils.isEmpty(indicator.getFilters()) ? Collections.emptyList() : indicator.getFilters());
            filters.add(new QFilter("id", "in", tryCalDatas));
            indicator.setFilters(filters);
        }
        if (formulaObj != null) {
            // The supplied formula replaces the stored one, serialized as JSON so calculate can
            // parse it back into a PbdCRFormula.
            indicator.setCalformula(SerializationUtils.toJsonString(formulaObj));
        }
        PbdIndicatorResult indicatorResult = this.calculate(indicator);
        if (indicatorResult != null) {
            clearTryIrrelevantInfo(indicatorResult);
        }
        return indicatorResult;
    }

    /**
     * Clears sub-indicator results at every level of the dimension result tree, recursing through
     * each dimension result.
     */
    private void clearTryIrrelevantInfo(PbdIndicatorResult indicatorResult) {
        List<PbdIndicatorResult> subResults = indicatorResult.getSubIndicatorResults();
        // 尝试计算不需要展示详细计算过程
        if (subResults != null) {
            subResults.clear();
        }
        if (!ObjectUtils.isEmpty(indicatorResult.getDimResults())) {
            for (PbdIndicatorResult dimIndicatorResult : indicatorResult.getDimResults()) {
                clearTryIrrelevantInfo(dimIndicatorResult);
            }
        }
    }

}
