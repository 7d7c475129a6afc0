/*
 * Evaluates one check item against a target business record and returns its scored, graded result.
 * check first reads the analysis-dimension value from the target record through the dimension's
 * form-to-field mapping. It then picks a scoring path by the item's assessment method: weighted
 * average, total deduction, or rule combination for any other value. The first two compute each
 * linked indicator for that dimension value, test the result against ordered sub-score standard
 * formulas, build a score and map it to a risk level; rule combination evaluates each check
 * entry's condition as a composite indicator that must return a Boolean. check finally attaches a
 * display name for the dimension value.
 */
package kd.scm.pbd.business.monitor.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdCheckInput;
import kd.scm.pbd.business.indicator.model.PbdDim;
import kd.scm.pbd.business.indicator.model.PbdDimEntry;
import kd.scm.pbd.business.indicator.model.PbdDimValue;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorCalContext;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;
import kd.scm.pbd.business.indicator.model.PbdIndicatorResult;
import kd.scm.pbd.business.indicator.model.PbdIndicatorTypeEnum;
import kd.scm.pbd.business.indicator.service.PbdIndicatorService;
import kd.scm.pbd.business.monitor.PbdMonitorSchemeHelper;
import kd.scm.pbd.business.monitor.model.PbdAssessmentMethodEnum;
import kd.scm.pbd.business.monitor.model.PbdCheckItem;
import kd.scm.pbd.business.monitor.model.PbdCheckItemEntry;
import kd.scm.pbd.business.monitor.model.PbdCheckItemEntryResult;
import kd.scm.pbd.business.monitor.model.PbdCheckItemEntryResultDetail;
import kd.scm.pbd.business.monitor.model.PbdCheckItemResult;
import kd.scm.pbd.business.monitor.model.PbdCheckItemTypeEnum;
import kd.scm.pbd.business.monitor.model.PbdSubScoreStandardEntry;
import kd.scm.pbd.business.monitor.model.PbdVetoStrategyEnum;
import kd.scm.pbd.business.monitor.model.RiskLevelScoreEntryInfo;
import kd.scm.pbd.business.monitor.service.PbdCheckService;

/**
 * Holds no state besides the static logger; each call builds its own indicator builder,
 * calculation contexts and result objects. Indicator models fetched by id do have their dimension
 * entry values overwritten during calculation.
 */
public class PbdIndicatorCheckServiceImpl implements PbdCheckService {

    private static final Log log = LogFactory.getLog(PbdIndicatorCheckServiceImpl.class);

    /**
     * Runs in a fixed order: dimension value first, because every scoring path needs it, then
     * scoring, then the display name, which may come from the entry results the scoring produced.
     */
    @Override
    public PbdCheckItemResult check(PbdCheckItem checkItem, PbdCheckInput checkInput) {
        // 获取到当前的分析维度值
        Object dimValue = getDimValue(checkItem, checkInput);

        List<PbdCheckItemEntryResult> checkItemEntryResultList;
        // The enum value is the receiver of equals, so a null assessment method matches neither
        // enum and falls through to rule combination.
        if (PbdAssessmentMethodEnum.WEIGHTED_AVERAGE.getVal().equals(checkItem.getAssessmentmethod())) {
            // 加权平均
            checkItemEntryResultList = weightedAverageCheck(checkItem, dimValue);
        }else if(PbdAssessmentMethodEnum.TOTAL_DEDUCTION.getVal().equals(checkItem.getAssessmentmethod())){
            //总分扣除
            checkItemEntryResultList = totalDeductionCheck(checkItem, dimValue);
        } else {
            // 规则组合
            checkItemEntryResultList = ruleCombinationCheck(checkItem, dimValue, checkInput);
        }

        // The dimension value is stored even when no entry result matches it, so the caller always
        // sees what was evaluated.
        PbdCheckItemResult checkItemResult = new PbdCheckItemResult();
        checkItemResult.setDimValue(dimValue);
        // Entry results without a dim value entity are skipped. When several carry a value equal
        // to dimValue, the name from the last one is kept.
        for (PbdCheckItemEntryResult checkItemEntryResult : checkItemEntryResultList) {
            if (checkItemEntryResult.getDimValue() != null
                    && ObjectUtils.nullSafeEquals(dimValue, checkItemEntryResult.getDimValue().getValue())) {
                // 分析维度展示名称
                checkItemResult.setDimValueName(checkItemEntryResult.getDimValue().getName());
            }
        }
        // 如果 dimValueName 为空则尝试从目标业务对象获取具体名称（如地区名称）
        if (StringUtils.isBlank(checkItemResult.getDimValueName())) {
            // Fallback for when no entry result supplied a name, for example when the weighted
            // path returned an empty list. If the target lookup is blank too, the raw value's
            // string form is used, so a null dimValue shows as the text "null".
            String dimValueName = getDimValueNameFromTarget(checkInput, checkItem.getDim());
            checkItemResult.setDimValueName(StringUtils.isNotBlank(dimValueName) ? dimValueName : String.valueOf(dimValue));
        }
        // 检查项结果集
        checkItemResult.setCheckItemEntryResultList(checkItemEntryResultList);
        return checkItemResult;
    }

    /**
    * 加权计算
    * @param checkItem
    * @param dimValue 当前分析维度值
    * @return
    */
    private List<PbdCheckItemEntryResult> weightedAverageCheck(PbdCheckItem checkItem, Object dimValue){

        // Builds at most one aggregated entry result for the whole item. Each indicator in the
        // sub-score map is calculated for dimValue. If its first standard has a nonzero weight,
        // the standards are scanned in order and the first whose condition holds adds itemscore ×
        // weight / 100 to the item score. Otherwise the indicator is only recorded. The summed
        // score is then mapped to a risk level through the item's risk-level score scheme.
        List<PbdCheckItemEntry> checkEntryList = checkItem.getCheckEntryList();
        List<PbdCheckItemEntryResult> checkItemEntryResultList = new ArrayList<>(checkEntryList.size());

        //获取到当前等级得分方案单据中的分录
        Long  risklevelscoreid = checkItem.getRisklevelscoreid();
        // Risk-level entries keyed by result id. They flag matched levels as abnormal, count them
        // and name the level the item score maps to.
        Map<Long,RiskLevelScoreEntryInfo> map = PbdMonitorSchemeHelper.getRisklevelEntry(risklevelscoreid);

        //获取到子得分分录数据
        Map<Long, List<PbdSubScoreStandardEntry>> subScoreStandardMap = checkItem.getSubScoreStandardMap();
        // A null or empty map returns an empty list, so check ends up with no entry results and
        // takes the dimension name from the target record.
        if (subScoreStandardMap == null || subScoreStandardMap.isEmpty()) {
            // 无子分录数据时记录告警并跳过计算
            log.warn("weightedAverageCheck: 检查项 [{}] 无子分录数据，跳过计算", checkItem.getId());
            return checkItemEntryResultList;
        }
        //检查项得分
        BigDecimal  checkitemScore = BigDecimal.ZERO;
        //获取到检查项分录 BOS 模型
        PbdCheckItemEntryResult checkItemEntryResult = new PbdCheckItemEntryResult();
        List<PbdCheckItemEntryResultDetail> resultDetails = new ArrayList<>();

        // 指标构建器
        PbdIndicatorModelBuilder indicatorModelBuilder = null;
        // 有无子分录设置权重
        boolean  hasweight = false;
        // 记录异常指标数
        int  abnormalIndicatorcount = 0;
        // 从子表获取到关联指标的细项的映射
        for (Map.Entry<Long, List<PbdSubScoreStandardEntry>> subSetEntry : subScoreStandardMap.entrySet()) {
            List<PbdSubScoreStandardEntry> sublist = subSetEntry.getValue();
            Long indicatorId = subSetEntry.getKey();
            // 延迟加载指标的构建
            if (indicatorModelBuilder == null) {
                // Created once, on the first map entry, and reused for every indicator lookup in
                // this call.
                indicatorModelBuilder = new PbdIndicatorModelBuilder();
            }
            // 根据指标 ID 获取 指标结构
            PbdIndicator varIndicator = indicatorModelBuilder.getIndicatorById(indicatorId);
            PbdIndicatorResult calculateRes = null;
            // 指标不存在，则计算结果为空
            if (varIndicator == null) {
                // An unknown indicator id produces no detail at all, so it neither scores nor
                // takes part in the not-hit test.
                continue;
            }
            // 根据指标的类型找到执行其计算的服务
            PbdIndicatorService indicatorService = PbdBusinessFactory.serviceOf(PbdIndicatorService.class,
                    varIndicator.getType());
            // With no service registered for the indicator type, calculateRes stays null and the
            // indicator is dropped by the null check below.
            if (indicatorService != null) {
                // 计算上下文
                PbdIndicatorCalContext context = new PbdIndicatorCalContext();
                // 要求结果要精确匹配
                context.setForwardMatch(false);
                // 为指标变量设置分析纬度，使指标充血
                List<PbdIndicatorDimEntry> dimEntrycol = varIndicator.getIndicatorDimEntryList();
                // Writes dimValue into every dim entry whose dimension id equals the check item's
                // dimension id; entries on other dimensions keep their values. This changes the
                // indicator model returned by the builder.
                for (PbdIndicatorDimEntry dimentry:dimEntrycol){
                    if(dimentry!=null && dimentry.getDim()!=null && dimentry.getDim().getId().equals(checkItem.getDim().getId())){
                        dimentry.setValue(dimValue);
                    }
                }
                // 计算指标结果
                calculateRes = indicatorService.calculateWithContext(varIndicator, context);
            }
            // 如果没有计算结果或没计算项分录则不做处理
            if(calculateRes==null ||sublist==null ){
                continue;
            }
            // A null result is replaced with zero so the formula variable below always holds a
            // number.
            if(calculateRes.getResult() == null){
                calculateRes.setResult(BigDecimal.ZERO);
            }
            // Only the first standard decides the branch. If its weight is null or zero, the whole
            // indicator is recorded unscored, even when later standards carry weights. The list is
            // expected to hold at least one standard here.
            PbdSubScoreStandardEntry firstSubEntry = sublist.get(0);
            // 子标准设置了权重时，按条件匹配子标准并计分
            if(firstSubEntry.getWeight()!=null && BigDecimal.ZERO.compareTo(firstSubEntry.getWeight()) !=0){
                // One weighted indicator is enough to turn off the default score of 100 used when
                // no indicator is weighted.
                hasweight = true;
                //检查项分录结果明细
                PbdCheckItemEntryResultDetail checkItemEntryResultDetail = new PbdCheckItemEntryResultDetail();
                // Starts at zero so an indicator whose conditions all fail reports a score of zero
                // rather than null.
                checkItemEntryResultDetail.setIndicatorScore(BigDecimal.ZERO);
                for (PbdSubScoreStandardEntry subentry : sublist) {
                    // 获取到条件表达式
                    String confidionJson = subentry.getFilterConditionJson();
                    // 过滤条件表达式
                    CRFormula formulaObj = SerializationUtils.fromJsonString(confidionJson, CRFormula.class);
                    log.info("指标编号："+varIndicator.getNumber()+"指标结果："+calculateRes.getResult()+"得分标准"+subentry.getFilterConditionDesc());
                    // Each condition is evaluated with a single variable: the indicator's number
                    // bound to its calculated result. Expressions that name any other variable
                    // have nothing else to read.
                    Map<String, Object> keyValueMap = new HashMap<>(8);
                    Object totalCalResult = null;
                    // A formula that throws is logged and leaves totalCalResult null. That counts
                    // as not matched, so the scan moves on to the next standard.
                    try {
                        keyValueMap.put(varIndicator.getNumber(), calculateRes.getResult());
                        totalCalResult = FormulaEngine.execExcelFormula(
                                formulaObj.getExpression(), keyValueMap);
                    } catch (Exception  ee){
                        log.error("指标编号："+varIndicator.getNumber()+"指标结果："+calculateRes.getResult()+"得分标准"+subentry.getFilterConditionDesc());
                    }
                    // 满足条件时计算当前细项得分，命中第一条后结束
                    if (totalCalResult != null && "true".equals(totalCalResult.toString())) {
                        // 获取当前子标准的权重及得分，当前权重从子表获取的
                        BigDecimal  itemscore = subentry.getItemscore()!=null ?subentry.getItemscore():BigDecimal.ZERO;
                        // The weight comes from the matched standard, not the first one. Example:
                        // itemscore 80 and weight 30 give 80 × 30 = 2400, and movePointLeft(2)
                        // turns that into 24.00. Two indicators scoring 24 and 35 give an item
                        // score of 59.
                        BigDecimal  weight = subentry.getWeight()!=null ?subentry.getWeight():BigDecimal.ZERO;
                        // 检查项得分 = 检查项得分 + 得分*权重/100
                        checkitemScore  = checkitemScore.add(itemscore.multiply(weight).movePointLeft(2));
                        //当前指标的得分
                        checkItemEntryResultDetail.setIndicatorScore(subentry.getItemscore());
                        //当前指标下满足的风险等级
                        checkItemEntryResultDetail.setIndicatorLevelName(subentry.getResultName());
                        //当前指标下满足的风险等级是否是异常
                        RiskLevelScoreEntryInfo entryinfo = map.get(subentry.getResultId());
                        // A result id missing from the risk-level map leaves the abnormal flag
                        // unset and adds nothing to the abnormal count.
                        if(entryinfo!= null ){
                            checkItemEntryResultDetail.setAbnormalIndicator(entryinfo.isAbnormal());
                            //异常指标-累计
                            if(entryinfo.isAbnormal()){
                                abnormalIndicatorcount++;
                            }
                        }
                        //当前指标下满足的风险等级id
                        checkItemEntryResultDetail.setIndicatorLevelId(subentry.getResultId());

                        // 指标满足条件，扩展
                        checkItemEntryResultDetail.setIndicatorConditionDesc(subentry.getFilterConditionDesc());
                        checkItemEntryResultDetail.setIndicatorConditionJson(subentry.getFilterConditionJson());
                        checkItemEntryResultDetail.setIndicatorWeight(subentry.getWeight());

                        // Veto and strategy are only copied onto the detail; this path does not
                        // change the score for a vetoed standard.
                        checkItemEntryResultDetail.setVeto(subentry.isVeto());
                        checkItemEntryResultDetail.setVetoStrategy(subentry.getVetoStrategy());

                        // The item's dim value entity comes from the first indicator that matches
                        // a standard, and later matches do not replace it. It can stay null when
                        // getDimValueEntity finds nothing.
                        if (checkItemEntryResult.getDimValue() == null) {
                            checkItemEntryResult.setDimValue(
                                    getDimValueEntity(dimValue, calculateRes, checkItem.getDim()));
                        }
                        // First match wins, so when conditions overlap, the order of the standards
                        // decides which one scores.
                        break;
                    }
                }

                // 全部条件均不命中时，标记为未命中
                if (checkItemEntryResultDetail.getIndicatorLevelId() == null) {
                    // The NOT_HIT id makes this detail count as a miss in isAllDetailsNotHit.
                    // Unweighted details leave the level id null and are ignored there.
                    checkItemEntryResultDetail.setIndicatorLevelId(PbdCheckItemEntryResult.NOT_HIT_RESULT_ID);
                    checkItemEntryResultDetail.setIndicatorLevelName(PbdCheckItemEntryResult.getNotHitResultName());
                }

                // 指标结论缓存模型
                checkItemEntryResultDetail.setIndicatorResult(calculateRes);
                // 整理数据，形成检查项结果
                resultDetails.add(checkItemEntryResultDetail);
            }else{
                //无加权
                //检查项分录结果明细
                PbdCheckItemEntryResultDetail checkItemEntryResultDetail = new PbdCheckItemEntryResultDetail();
                // Carries only the indicator result: no level, score, weight or abnormal flag.
                checkItemEntryResultDetail.setIndicatorResult(calculateRes);
                // 整理数据，形成检查项结果
                resultDetails.add(checkItemEntryResultDetail);
            }
        }

        checkItemEntryResult.setResultType(PbdCheckItemTypeEnum.INDICATOR_CHECK.getVal());
        // 没有任何子标准设置权重时，检查项得分为 100
        if(hasweight==false){
            // Example: two indicators whose first standards both have weight 0 give a score of
            // 100, which is then mapped by getResult like any other score.
            checkitemScore = new BigDecimal("100");
        }
        checkItemEntryResult.setResultDetails(resultDetails);

        //检查项得分
        checkItemEntryResult.setItemscore(checkitemScore);

        // 所有子指标均未命中得分标准时，检查项结果直接为未命中，不再按得分匹配等级
        if (isAllDetailsNotHit(resultDetails)) {
            log.info("WeightedAverage cascade NOT_HIT short-circuit: checkItemId="
                    + checkItem.getId() + ", checkitemScore=" + checkitemScore
                    + ", detailCount=" + resultDetails.size());
            // When every graded detail missed, the item is NOT_HIT whatever its score. Weighted
            // indicators that all missed leave a score of 0, yet no level is looked up for 0.
            checkItemEntryResult.setResultId(PbdCheckItemEntryResult.NOT_HIT_RESULT_ID);
            checkItemEntryResult.setResultName(PbdCheckItemEntryResult.getNotHitResultName());
        } else {
            // Maps the score to a level id within the item's risk-level score scheme. The display
            // name is looked up in the same entry map, and a missing entry leaves the name null.
            Long mappedResultId = PbdMonitorSchemeHelper.getResult(checkItem.getRisklevelscoreid(), checkitemScore);
            // getResult 返回 null/0 时视为未命中
            if (mappedResultId == null || mappedResultId.longValue() == 0L) {
                checkItemEntryResult.setResultId(PbdCheckItemEntryResult.NOT_HIT_RESULT_ID);
                checkItemEntryResult.setResultName(PbdCheckItemEntryResult.getNotHitResultName());
            } else {
                checkItemEntryResult.setResultId(mappedResultId);
                RiskLevelScoreEntryInfo mappedLevel = map.get(mappedResultId);
                checkItemEntryResult.setResultName(mappedLevel != null ? mappedLevel.getRisklevelname() : null);
            }
        }
        // The result is added only when at least one indicator produced a detail. Otherwise the
        // returned list is empty, even though the result object was filled.
        if(!resultDetails.isEmpty()){
            checkItemEntryResultList.add(checkItemEntryResult);
        }
        // Set after the add; the list holds the same object, so the count and weight still reach
        // the caller.
        checkItemEntryResult.setAbnormalIndicatorcount(abnormalIndicatorcount);
        checkItemEntryResult.setCheckitemweight(checkItem.getCheckitemweight());
        return checkItemEntryResultList;
    }

    /**
     * 总分扣除计算 (totaldeduction)
     *
     * 规则说明：
     * 1. 基准分取等级得分方案分录中最大的 valuefrom，为 0 时使用 100
     * 2. 每个指标的子标准按条件逐一匹配（filterConditionJson 表达式），命中第一条即结束
     * 3. 仅当首个子标准 isscore 为真时参与计分，命中子标准的分值(itemscore)加到检查项得分中
     *    （由配置人员在子标准里设置负值来实现扣分）
     * 4. 命中策略为 SCORE_ZERO 的否决子标准时，检查项得分置 0
     * 5. 等级的反向匹配复用 PbdMonitorSchemeHelper#getResult(Long, BigDecimal)，与加权平均路径一致
     *
     * @param checkItem     检查项配置
     * @param dimValue      当前分析维度值
     * @return List<PbdCheckItemEntryResult> 检查项结果集（仅包含 1 条聚合结果）
     */
    private List<PbdCheckItemEntryResult> totalDeductionCheck(PbdCheckItem checkItem, Object dimValue) {

        // 检查项结果分录仅生成 1 行统一结果
        List<PbdCheckItemEntryResult> checkItemEntryResultList = new ArrayList<>(1);

        //获取到当前等级得分方案单据中的分录
        Long risklevelscoreid = checkItem.getRisklevelscoreid();
        // Same indicator loop as weightedAverageCheck, but the score starts from a base score and
        // matched itemscores are added as they are, with no weight. Once the sub-score map is
        // non-empty, exactly one entry result is returned.
        Map<Long, RiskLevelScoreEntryInfo> risklevelEntryMap = PbdMonitorSchemeHelper.getRisklevelEntry(risklevelscoreid);

        //获取到子得分分录数据（同 weightedAverage 一样按指标 ID -> 子得分标准 分组）
        Map<Long, List<PbdSubScoreStandardEntry>> subScoreStandardMap = checkItem.getSubScoreStandardMap();
        // Null or empty map: the list is returned empty and no base score is computed.
        if (subScoreStandardMap == null || subScoreStandardMap.isEmpty()) {
            // 无子分录数据时记录告警并跳过计算
            log.warn("totalDeductionCheck: 检查项 [{}] 无子分录数据，跳过计算", checkItem.getId());
            return checkItemEntryResultList;
        }

        // 基准分取等级得分方案分录中最大的 valuefrom
        BigDecimal baseScore = BigDecimal.ZERO;
        // Example: entries with valuefrom 0, 60 and 90 give a base of 90. Null values are skipped,
        // and because the search starts from zero, a negative valuefrom never becomes the base.
        for (RiskLevelScoreEntryInfo entryInfo : risklevelEntryMap.values()) {
            if (entryInfo.getValuefrom() != null && entryInfo.getValuefrom().compareTo(baseScore) > 0) {
                baseScore = entryInfo.getValuefrom();
            }
        }
        // 兼容处理：基准分为0时，使用默认基准分 100
        if (BigDecimal.ZERO.compareTo(baseScore) == 0) {
            log.warn("totalDeductionCheck: 等级得分方案首行 valuefrom 为0或为空，使用默认基准分100");
            baseScore = new BigDecimal("100");
        }
        BigDecimal checkitemScore = baseScore;

        //获取到检查项分录 BOS 模型
        PbdCheckItemEntryResult checkItemEntryResult = new PbdCheckItemEntryResult();
        List<PbdCheckItemEntryResultDetail> resultDetails = new ArrayList<>();
        //最后一个匹配的子标准 resultId（用于日志）
        Long lastMatchedResultId = null;

        // 指标构建器
        PbdIndicatorModelBuilder indicatorModelBuilder = null;
        // 记录异常指标数
        int abnormalIndicatorcount = 0;
        // 是否命中策略为 SCORE_ZERO 的否决子标准
        boolean scoreZeroVeto = false;
        // 从子表获取到关联指标的细项的映射
        for (Map.Entry<Long, List<PbdSubScoreStandardEntry>> subSetEntry : subScoreStandardMap.entrySet()) {
            List<PbdSubScoreStandardEntry> sublist = subSetEntry.getValue();
            Long indicatorId = subSetEntry.getKey();
            // 延迟加载指标的构建
            if (indicatorModelBuilder == null) {
                // Built once and shared by all indicators in this call.
                indicatorModelBuilder = new PbdIndicatorModelBuilder();
            }
            // 根据指标 ID 获取 指标结构
            PbdIndicator varIndicator = indicatorModelBuilder.getIndicatorById(indicatorId);
            PbdIndicatorResult calculateRes = null;
            // 指标不存在，则计算结果为空
            if (varIndicator == null) {
                // Unknown indicators are left out of the details, as in the weighted path.
                continue;
            }
            // 根据指标的类型找到执行其计算的服务
            PbdIndicatorService indicatorService = PbdBusinessFactory.serviceOf(PbdIndicatorService.class,
                    varIndicator.getType());
            if (indicatorService != null) {
                // 计算上下文
                PbdIndicatorCalContext context = new PbdIndicatorCalContext();
                // 要求结果要精确匹配
                context.setForwardMatch(false);
                // 为指标变量设置分析纬度，使指标充血
                List<PbdIndicatorDimEntry> dimEntrycol = varIndicator.getIndicatorDimEntryList();
                // Same dimension binding as the weighted path; it mutates the fetched indicator
                // model.
                for (PbdIndicatorDimEntry dimentry : dimEntrycol) {
                    if (dimentry != null && dimentry.getDim() != null
                            && dimentry.getDim().getId().equals(checkItem.getDim().getId())) {
                        dimentry.setValue(dimValue);
                    }
                }
                calculateRes = indicatorService.calculateWithContext(varIndicator, context);
            }
            // 如果没有计算结果则不做处理
            if (calculateRes == null) {
                continue;
            }
            // 子得分标准为空时，仅记录指标结果，不执行条件匹配与扣分
            if (sublist == null) {
                // Indicators without standards still get a detail holding their result and no
                // level id, so they are shown but excluded from the not-hit test.
                if (calculateRes.getResult() == null) {
                    calculateRes.setResult(BigDecimal.ZERO);
                }
                PbdCheckItemEntryResultDetail noStandardDetail = new PbdCheckItemEntryResultDetail();
                noStandardDetail.setIndicatorResult(calculateRes);
                resultDetails.add(noStandardDetail);
                continue;
            }
            if (calculateRes.getResult() == null) {
                calculateRes.setResult(BigDecimal.ZERO);
            }
            // Only the first standard's isscore flag decides whether the whole indicator scores.
            PbdSubScoreStandardEntry firstSubEntry = sublist.get(0);
            // 不计分的指标只记录指标结果
            if (!firstSubEntry.isIsscore()) {
                //检查项分录结果明细
                PbdCheckItemEntryResultDetail checkItemEntryResultDetail = new PbdCheckItemEntryResultDetail();
                // 指标结论缓存模型
                checkItemEntryResultDetail.setIndicatorResult(calculateRes);
                // 整理数据，形成检查项结果
                resultDetails.add(checkItemEntryResultDetail);
                // Unscored indicators leave the score untouched and have no level id, so they do
                // not count as misses.
                continue;
            }
            //检查项分录结果明细
            PbdCheckItemEntryResultDetail checkItemEntryResultDetail = new PbdCheckItemEntryResultDetail();
            // Zero is the reported score when no standard matches; the item score is then
            // unchanged by this indicator.
            checkItemEntryResultDetail.setIndicatorScore(BigDecimal.ZERO);
            for (PbdSubScoreStandardEntry subentry : sublist) {
                //获取到条件表达式
                String confidionJson = subentry.getFilterConditionJson();
                //过滤条件表达式
                CRFormula formulaObj = SerializationUtils.fromJsonString(confidionJson, CRFormula.class);
                log.debug("总分扣除法-指标编号：{} 指标结果：{} 得分标准：{}",
                        varIndicator.getNumber(), calculateRes.getResult(), subentry.getFilterConditionDesc());
                // One variable per evaluation: the indicator number mapped to its result.
                Map<String, Object> keyValueMap = new HashMap<>(8);
                Object totalCalResult = null;
                // An exception leaves totalCalResult null, which is treated as no match, and
                // scanning continues.
                try {
                    keyValueMap.put(varIndicator.getNumber(), calculateRes.getResult());
                    totalCalResult = FormulaEngine.execExcelFormula(
                            formulaObj.getExpression(), keyValueMap);
                } catch (Exception ee) {
                    log.error("总分扣除法-指标编号："
                            + varIndicator.getNumber() + " 指标结果："
                            + calculateRes.getResult() + " 得分标准"
                            + subentry.getFilterConditionDesc());
                }
                // 满足条件(公式结果为 true)时按子标准分值计分，命中第一条后结束
                if (totalCalResult != null && "true".equals(totalCalResult.toString())) {
                    // Example: base 90 and two indicators matching standards with itemscore -10
                    // and -5 give 75. A positive itemscore raises the score, and nothing clamps it
                    // to the base or to zero.
                    BigDecimal itemscore = subentry.getItemscore() != null
                            ? subentry.getItemscore() : BigDecimal.ZERO;

                    log.info("TotalDeduction veto status: indicatorNumber=" + varIndicator.getNumber()
                            + ", indicatorResult=" + calculateRes.getResult()
                            + ", veto=" + subentry.isVeto()
                            + ", vetoStrategy=" + subentry.getVetoStrategy()
                            + ", conditionDesc=" + subentry.getFilterConditionDesc());
                    // 命中否决子标准时记录否决策略
                    if (subentry.isVeto()) {
                        // Any matched veto standard is flagged on the detail whatever its
                        // strategy; only SCORE_ZERO changes the score.
                        checkItemEntryResultDetail.setVeto(true);
                        checkItemEntryResultDetail.setVetoStrategy(subentry.getVetoStrategy());
                        if (PbdVetoStrategyEnum.SCORE_ZERO.getVal().equals(subentry.getVetoStrategy())) {
                            // The flag holds across indicators, so one SCORE_ZERO hit zeroes the
                            // final score after all additions have been made.
                            scoreZeroVeto = true;
                        }
                    }
                    // 检查项得分 = 检查项得分 + itemscore（子标准设置为负值时实现扣分）
                    checkitemScore = checkitemScore.add(itemscore);
                    //当前指标的扣分得分
                    checkItemEntryResultDetail.setIndicatorScore(subentry.getItemscore());
                    //当前指标下满足的风险等级名称
                    checkItemEntryResultDetail.setIndicatorLevelName(subentry.getResultName());
                    //记录当前匹配的子标准结果
                    lastMatchedResultId = subentry.getResultId();
                    //当前指标下满足的风险等级是否为异常
                    RiskLevelScoreEntryInfo entryinfo = risklevelEntryMap.get(subentry.getResultId());
                    // Result ids absent from the risk-level map leave the abnormal flag unset and
                    // are not counted.
                    if (entryinfo != null) {
                        checkItemEntryResultDetail.setAbnormalIndicator(entryinfo.isAbnormal());
                        //异常指标-累计
                        if (entryinfo.isAbnormal()) {
                            abnormalIndicatorcount++;
                        }
                    }
                    //当前指标下满足的风险等级 id
                    checkItemEntryResultDetail.setIndicatorLevelId(subentry.getResultId());

                    // 指标满足条件，扩展
                    checkItemEntryResultDetail.setIndicatorConditionDesc(subentry.getFilterConditionDesc());
                    checkItemEntryResultDetail.setIndicatorConditionJson(subentry.getFilterConditionJson());
                    // The weight is recorded for display only; this path never multiplies by it.
                    checkItemEntryResultDetail.setIndicatorWeight(subentry.getWeight());

                    // The first matching indicator supplies the item's dim value entity; later
                    // ones leave it as set.
                    if (checkItemEntryResult.getDimValue() == null) {
                        checkItemEntryResult.setDimValue(
                                getDimValueEntity(dimValue, calculateRes, checkItem.getDim()));
                    }
                    break;
                }
            }

            // 全部子标准均未命中时，标记为未命中
            if (checkItemEntryResultDetail.getIndicatorLevelId() == null) {
                // Marks a scored indicator whose standards all failed, so it counts as a miss in
                // isAllDetailsNotHit.
                checkItemEntryResultDetail.setIndicatorLevelId(PbdCheckItemEntryResult.NOT_HIT_RESULT_ID);
                checkItemEntryResultDetail.setIndicatorLevelName(PbdCheckItemEntryResult.getNotHitResultName());
            }

            // 指标结论缓存模型
            checkItemEntryResultDetail.setIndicatorResult(calculateRes);
            // 整理数据，形成检查项结果
            resultDetails.add(checkItemEntryResultDetail);
        }

        // 命中 SCORE_ZERO 否决策略时，检查项得分置 0
        if (scoreZeroVeto) {
            // Applied after the loop, so it overrides every addition. Example: base 90, deductions
            // of 15 and one matched SCORE_ZERO veto give 0 instead of 75; the level is then mapped
            // from 0 unless every detail missed.
            checkitemScore = BigDecimal.ZERO;
        }

        checkItemEntryResult.setResultType(PbdCheckItemTypeEnum.INDICATOR_CHECK.getVal());
        checkItemEntryResult.setResultDetails(resultDetails);

        // 检查项得分：基准分叠加子标准分值
        checkItemEntryResult.setItemscore(checkitemScore);

        // 所有子指标均未命中得分标准时，检查项结果直接为未命中，不再按得分匹配等级
        if (isAllDetailsNotHit(resultDetails)) {
            log.info("TotalDeduction cascade NOT_HIT short-circuit: checkItemId="
                    + checkItem.getId() + ", checkitemScore=" + checkitemScore
                    + ", baseScore=" + baseScore + ", detailCount=" + resultDetails.size());
            // Same short-circuit as the weighted path: all graded details missed, so the score is
            // not mapped.
            checkItemEntryResult.setResultId(PbdCheckItemEntryResult.NOT_HIT_RESULT_ID);
            checkItemEntryResult.setResultName(PbdCheckItemEntryResult.getNotHitResultName());
        } else {
            // 按检查项得分匹配等级
            // 复用 PbdMonitorSchemeHelper#getResult，与加权平均路径口径一致
            Long mappedResultId = PbdMonitorSchemeHelper.getResult(checkItem.getRisklevelscoreid(), checkitemScore);
            // lastMatchedResultId is only logged. The level comes from the score mapping, not from
            // the last matched standard.
            log.info("TotalDeduction result mapping: risklevelscoreid=" + checkItem.getRisklevelscoreid()
                    + ", checkitemScore=" + checkitemScore
                    + ", lastMatchedResultId=" + lastMatchedResultId
                    + ", mappedResultId=" + mappedResultId);
            // 若 getResult 返回 null/0 则同样视为未命中
            if (mappedResultId == null || mappedResultId.longValue() == 0L) {
                checkItemEntryResult.setResultId(PbdCheckItemEntryResult.NOT_HIT_RESULT_ID);
                checkItemEntryResult.setResultName(PbdCheckItemEntryResult.getNotHitResultName());
            } else {
                checkItemEntryResult.setResultId(mappedResultId);
                RiskLevelScoreEntryInfo mappedLevel = risklevelEntryMap.get(mappedResultId);
                checkItemEntryResult.setResultName(mappedLevel != null ? mappedLevel.getRisklevelname() : null);
            }
        }
        // Added in every case, unlike the weighted path, even when resultDetails is empty.
        checkItemEntryResultList.add(checkItemEntryResult);
        checkItemEntryResult.setAbnormalIndicatorcount(abnormalIndicatorcount);
        checkItemEntryResult.setCheckitemweight(checkItem.getCheckitemweight());
        return checkItemEntryResultList;
    }

    // 判断是否所有参与计算的子指标详情均为“未命中得分标准”
    // 判定规则：
    //   1. 参与判定的为 indicatorLevelId 不为空的明细
    //   2. 至少有一条参与判定，且其等级全部等于 NOT_HIT_RESULT_ID → 视为整个检查项未命中
    private static boolean isAllDetailsNotHit(List<PbdCheckItemEntryResultDetail> resultDetails) {
        // Empty or null returns false, so callers go on to map the score. Examples: [null,
        // NOT_HIT] → true; [NOT_HIT, some level] → false at the second detail; [null, null] →
        // false because none took part.
        if (resultDetails == null || resultDetails.isEmpty()) {
            return false;
        }
        int participated = 0;
        for (PbdCheckItemEntryResultDetail detail : resultDetails) {
            Long levelId = detail.getIndicatorLevelId();
            // 未设置等级的明细不计入判定
            if (levelId == null) {
                continue;
            }
            participated++;
            if (!PbdCheckItemEntryResult.NOT_HIT_RESULT_ID.equals(levelId)) {
                return false;
            }
        }
        // Reaching here means no graded level differed from NOT_HIT; the count rules out lists
        // where nothing was graded.
        return participated > 0;
    }

    /**
     * 获取分析维度值
     * @param checkItem
     * @param checkInput
     * @return
     */
    private static Object getDimValue(PbdCheckItem checkItem, PbdCheckInput checkInput) {
        // The check item's dimension must map the target's form id to a field. A blank mapping,
        // including the empty string from getMappingDimField, stops the whole check with a
        // KDBizException naming the form id.
        String mappingDimField = getMappingDimField(checkInput.getTargetFormId(), checkItem.getDim());
        if (StringUtils.isBlank(mappingDimField)) {
            throw new KDBizException(
                    ResManager.loadKDString(
                            "分析维度中没找到业务对象{0}关联映射字段。",
                            "PbdIndicatorCheckServiceImpl_0", "scm-pbd-business",
                            checkInput.getTargetFormId()));
        }
        // Returns whatever the target record holds in that field, which may be null; no further
        // conversion is done.
        return checkInput.getTargetObj().get(mappingDimField);
    }

    /**
     * Each check entry is evaluated on its own and yields at most one result, with no score. For
     * example, a condition evaluating to true gives the entry's result id and name, and false
     * gives the inverted ones.
     */
    private List<PbdCheckItemEntryResult> ruleCombinationCheck(PbdCheckItem checkItem, Object dimValue,
                                                               PbdCheckInput checkInput) {
        List<PbdCheckItemEntry> checkEntryList = checkItem.getCheckEntryList();
        List<PbdCheckItemEntryResult> checkItemEntryResultList = new ArrayList<>(checkEntryList.size());
        for (PbdCheckItemEntry checkEntry : checkEntryList) {
            //根据检查条件、关联的风险等级生成结果
            PbdCheckItemEntryResult checkItemEntryResult = new PbdCheckItemEntryResult();

            // 指标结构
            PbdIndicator compositeIndicator = new PbdIndicator();
            // A fresh composite indicator per entry. Its formula is the entry's condition JSON,
            // and its single dim entry binds the item's dimension to dimValue.
            compositeIndicator.setType(PbdIndicatorTypeEnum.COMPOSITE_INDICATOR.getVal());
            //条件表达式
            compositeIndicator.setCalformula(checkEntry.getFilterConditionJson());
            // 为指标变量设置分析纬度，使指标充血
            PbdIndicatorDimEntry indicatorDimEntry = new PbdIndicatorDimEntry();
            indicatorDimEntry.setDim(checkItem.getDim());
            indicatorDimEntry.setValue(dimValue);
            compositeIndicator.setIndicatorDimEntryList(Collections.singletonList(indicatorDimEntry));

            // 根据指标的类型找到执行其计算的服务
            PbdIndicatorService indicatorService = PbdBusinessFactory.serviceOf(PbdIndicatorService.class,
                    PbdIndicatorTypeEnum.COMPOSITE_INDICATOR.getVal());
            // With no composite service registered, the entry is skipped and yields no result.
            if (indicatorService != null) {
                // 计算上下文
                PbdIndicatorCalContext context = new PbdIndicatorCalContext();
                // 准备指标计算上下文的输入变量
                Map<String, Object> inputVarMap = prepareInputVarMap(checkEntry, checkInput);
                // Variables are read from the target record, so the condition can refer to fields
                // of the document being checked.
                context.setInputVarMap(inputVarMap);
                // 要求结果要精确匹配
                context.setForwardMatch(false);
                PbdIndicatorResult calculateRes = indicatorService.calculateWithContext(compositeIndicator, context);
                // A non-Boolean result, null included, is logged and throws, which aborts the
                // check for the whole item.
                if (calculateRes.getResult() instanceof Boolean) {
                    Boolean result = (Boolean) calculateRes.getResult();
                    // 求值结果为 true 时，结果名称为 得分标准
                    if (result) {
                        checkItemEntryResult.setResultName(checkEntry.getResultName());
                        checkItemEntryResult.setResultId(checkEntry.getResultId());
                    }
                    //求值结果为 false 时，结果名称为 反向得分标准
                    else {
                        checkItemEntryResult.setResultName(checkEntry.getInvertedResultName());
                        checkItemEntryResult.setResultId(checkEntry.getInvertedResultId());
                    }
                    // The Boolean result is kept alongside the chosen level so the caller can see
                    // which branch was taken.
                    checkItemEntryResult.setResult((Boolean) calculateRes.getResult());
                    checkItemEntryResult.setResultType(PbdCheckItemTypeEnum.INDICATOR_CHECK.getVal());
                    //从维度结果中反向获取分析维度值
                    checkItemEntryResult.setDimValue(getDimValueEntity(dimValue, calculateRes, checkItem.getDim()));
                    // 指标计算的表达式
                    checkItemEntryResult.setValueExpr(calculateRes.getValueExpr());
                    // 检查项结果的每个组成指标的计算结果
                    checkItemEntryResult.setResultDetails(getResultDetails(calculateRes, compositeIndicator));
                    //  过滤条件表达式
                    checkItemEntryResult.setFilterConditionJson(checkEntry.getFilterConditionJson());
                    //  检查条件的说明
                    checkItemEntryResult.setFilterConditionDesc(checkEntry.getFilterConditionDesc());

                    // 若风险等级为 0 或为空，统一标记为未命中
                    if (checkItemEntryResult.getResultId() == null
                            || checkItemEntryResult.getResultId().longValue() == 0L) {
                        // Example: a false condition whose entry has an inverted result id of 0 is
                        // reported as NOT_HIT rather than level 0.
                        checkItemEntryResult.setResultId(PbdCheckItemEntryResult.NOT_HIT_RESULT_ID);
                        checkItemEntryResult.setResultName(PbdCheckItemEntryResult.getNotHitResultName());
                    }

                    checkItemEntryResultList.add(checkItemEntryResult);
                } else {
                    log.error("PbdRiskCheckServiceImpl.check:" + SerializationUtils.toJsonString(calculateRes));
                    throw new KDBizException(
                            ResManager.loadKDString(
                                    "计算结果请返回布尔值，当前结果是：{0}。",
                                    "PbdIndicatorCheckServiceImpl_1", "scm-pbd-business", calculateRes.getResult()));
                }
            }
        }
        return checkItemEntryResultList;
    }

    /**
     * 准备指标计算上下文的输入变量
     * @param checkItemEntry
     * @param checkInput
     * @return
     */
    private Map<String, Object> prepareInputVarMap(PbdCheckItemEntry checkItemEntry, PbdCheckInput checkInput){
        // Returns an empty map when the entry targets another business object or has no condition.
        Map<String, Object> inputParams = new HashMap<>(16);
        if (StringUtils.equals(checkItemEntry.getBizObject(), checkInput.getTargetFormId())
                && StringUtils.isNotBlank(checkItemEntry.getFilterConditionJson())) {
            // 条件表达式
            CRFormula formulaObj = SerializationUtils.fromJsonString(checkItemEntry.getFilterConditionJson(), CRFormula.class);
            // Only names that appear in the condition expression are considered.
            String[] variables = FormulaEngine.extractVariables(formulaObj.getExpression());

            // 根据 FilterConditionJson，提取单据上的属性值
            DataEntityPropertyCollection properties = checkInput.getTargetObj().getDynamicObjectType().getProperties();
            for(String variable : variables){
                // A variable is taken only if it is a property of the target record's type and its
                // value is not null; other variables are left out of the map.
                if( properties.containsKey(variable)){
                    Object variableValue = checkInput.getTargetObj().get(variable);
                    if( variableValue != null ){
                        // 表达式变量在当前分析单据上有对应的属性时，放入上下文环境
                        inputParams.put(variable, variableValue);
                    }
                }
            }
        }
        return inputParams;
    }

    /**
     * 找到与分析维度值匹配的维度值实体
     * @param value
     * @param calculateRes
     * @param dim
     * @return
     */
    private PbdDimValue getDimValueEntity(Object value, PbdIndicatorResult calculateRes, PbdDim dim) {
        // Depth-first search. The result's own dim value matches when its dimension number equals
        // dim's and its value equals value under null-safe equality. Otherwise each entry of
        // dimResults is searched in order, and the first match is returned. Returns null when
        // nothing matches.
        if (calculateRes.getDimValue() != null
                && StringUtils.equals(dim.getNumber(), calculateRes.getDimValue().getDimNumber())
                && ObjectUtils.nullSafeEquals(value, calculateRes.getDimValue().getValue())) {
            return calculateRes.getDimValue();
        }
        // Recursion stops at results with no dim results, so the depth follows the result tree.
        if (!calculateRes.getDimResults().isEmpty()) {
            for (PbdIndicatorResult dimResult : calculateRes.getDimResults()) {
                PbdDimValue dimValue = getDimValueEntity(value, dimResult, dim);
                if (dimValue != null) {
                    return dimValue;
                }
            }
        }
        return null;
    }

    /**
     * 获取检查项结果的每个组成指标的计算结果
     * @param calculateRes
     * @param compositeIndicator
     * @return
     */
    private List<PbdCheckItemEntryResultDetail> getResultDetails(PbdIndicatorResult calculateRes,
                                                                 PbdIndicator compositeIndicator) {
        // Sub-indicator results are indexed by indicator number so they can be paired with the
        // composite indicator's sub-indicators.
        Map<String, PbdIndicatorResult> numberMap = PbdIndicatorResult.toNumberMap(calculateRes.getSubIndicatorResults());
        List<PbdCheckItemEntryResultDetail> checkItemEntryResultDetailList = new ArrayList<>(numberMap.size());
        List<PbdIndicator> subIndicators = compositeIndicator.getSubIndicators();
        // Output follows the order of the composite indicator's sub-indicators, and sub-indicators
        // without a calculated result are skipped.
        for (PbdIndicator subIndicator : subIndicators) {
            PbdIndicatorResult calResult = numberMap.get(subIndicator.getNumber());
            if (calResult != null) {
                PbdCheckItemEntryResultDetail checkItemEntryResultDetail = new PbdCheckItemEntryResultDetail();
                checkItemEntryResultDetail.setIndicatorResult(calResult);
                checkItemEntryResultDetailList.add(checkItemEntryResultDetail);
            }
        }
        return checkItemEntryResultDetailList;
    }

    /**
     * 从目标业务对象获取分析维度对应的具体名称（如地区名称）
     * 通过 mapping 取得维度映射字段，然后读取 "字段名.name" 作为维度展示名称
     */
    private static String getDimValueNameFromTarget(PbdCheckInput checkInput, PbdDim dim) {
        // Unlike getDimValue, a missing mapping or a missing target record returns null here
        // instead of throwing.
        String mappingDimField = getMappingDimField(checkInput.getTargetFormId(), dim);
        if (StringUtils.isBlank(mappingDimField) || checkInput.getTargetObj() == null) {
            return null;
        }
        String nameField = mappingDimField + ".name";
        // Any exception while reading the ".name" path yields null, so check falls back to the raw
        // value's string form.
        try {
            Object nameValue = checkInput.getTargetObj().get(nameField);
            return nameValue == null ? null : String.valueOf(nameValue);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 当前业务对象中分析维度映射字段
     *
     * @param bizObjectFormId
     * @param dim
     * @return
     */
    private static String getMappingDimField(String bizObjectFormId, PbdDim dim) {
        // The first dimension entry whose form id equals the target's form id wins. When none
        // matches, the empty string is returned, which getDimValue rejects and
        // getDimValueNameFromTarget treats as no name.
        for (PbdDimEntry entry : dim.getDimEntryList()) {
            if (StringUtils.equals(bizObjectFormId, entry.getFormId())) {
                // 分析维度中，找到目标对象对应的关联属性字段名称
                return entry.getField();
            }
        }
        return "";
    }

}
