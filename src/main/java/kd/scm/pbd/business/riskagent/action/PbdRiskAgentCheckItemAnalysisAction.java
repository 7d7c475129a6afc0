/*
 * GPT action that turns a check item's display JSON into prompt fields. invokeAction copies the
 * item's id, name, dimension, assessment method and result name into the output map.
 * extractIndicatorsPrompt builds the "indicators" text, one block per result-detail entry. Each
 * block fills resource templates with the indicator's weight and scoring rules from the sub-score
 * map, its actual result, and per-dimension values taken from the card charts that include that
 * indicator.
 */
package kd.scm.pbd.business.riskagent.action;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.scm.pbd.business.card.model.PbdCardOptionData;
import kd.scm.pbd.business.indicator.model.PbdDimValue;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;
import kd.scm.pbd.business.monitor.builder.PbdMonitorModelBuilder;
import kd.scm.pbd.business.monitor.model.PbdCheckItemDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdCheckResultDetailDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdCheckResultDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdSubScoreStandardEntry;

import org.apache.commons.text.StringSubstitutor;

/**
 * 风险智能体-检查项分析
 * 根据检查项显示信息(PbdCheckItemDisplayInfo)，解析检查项关联的风险指标-风险维度-风险卡片报表-评估方法-检查结果，生成Prompt
 *
 */
public class PbdRiskAgentCheckItemAnalysisAction  implements IGPTAction {

    /**
     * Returns an empty map for null params; otherwise every key except checkResultName is always
     * written, possibly with a null value.
     */
    public Map<String, String> invokeAction(String action, Map<String, String> params) {

        if (params == null) {
            return new HashMap<>();
        }
        // 获取输入参数：检查项显示参数
        String checkItemDisplayInfoJson = params.get("checkItemDisplayInfo");

        PbdCheckItemDisplayInfo checkItemDisplayInfo = PbdMonitorModelBuilder.parseCheckItemDisplayInfo(checkItemDisplayInfoJson);
        // 填充输出参数
        Map<String, String> resultMap = new HashMap<>(16);

        // 取出检查项ID、检查项名、维度名、评估方法
        resultMap.put("checkItemId", String.valueOf(checkItemDisplayInfo.getCheckItemId()));
        resultMap.put("checkItemName", checkItemDisplayInfo.getCheckItemName());
        resultMap.put("dimName", checkItemDisplayInfo.getDimValueName());
        resultMap.put("assessmentMethodVal", checkItemDisplayInfo.getAssessmentMethodVal());
        resultMap.put("assessmentMethodName", checkItemDisplayInfo.getAssessmentMethodName());


        // 检查项整体风险情况（检查结果）
        PbdCheckResultDisplayInfo resultDisplayInfo = checkItemDisplayInfo.getResultDisplayInfo();
        // checkResultName is left out of the map entirely when the item carries no result display
        // info.
        if (resultDisplayInfo != null) {
            resultMap.put("checkResultName", resultDisplayInfo.getCheckResultName());
        }
        resultMap.put("indicators", extractIndicatorsPrompt(checkItemDisplayInfo));

        // 返回结果
        return resultMap;
    }

    /*
     * 解析关联指标-维度-卡片数据，将检查项关联的指标和风险维度提取出来，按照结构化方式进行描述
     *
     */
    private String extractIndicatorsPrompt(PbdCheckItemDisplayInfo checkItemDisplayInfo) {
        // No result details means no indicator blocks and an empty "indicators" value.
        if (ObjectUtils.isEmpty(checkItemDisplayInfo.getCheckResultDetailDisplayInfoList())) {
            return "";
        }
        StringBuilder prompt = new StringBuilder();

        // Card chart data is copied into a list once and scanned again for every indicator.
        List<PbdCardOptionData> cardOptinDatas = new ArrayList<>(PbdMonitorModelBuilder.getCardOptionDatasByCheckItemDisplayInfo(checkItemDisplayInfo).values());

        // Templates come from the resource bundle with ${...} placeholders filled by
        // StringSubstitutor; key names here must match the map keys set below.
        String indicatorTpl = ResManager.loadKDString("${indicatorName}（编码${indicatorNumber}，权重${weight}%）\n"
            + " 得分规则：${scoreStandard}\n"
            + " 实际数据：${indicatorResult}\n 维度信息：\n${dimPrompt}\n", "PbdRiskAgentCheckItemAnalysisAction_3", "scm-pbd-business");
        String dimPromptTpl = ResManager.loadKDString("  维度名称：${dimName}\n  维度数据：${dimValueData}\n", "PbdRiskAgentCheckItemAnalysisAction_6", "scm-pbd-business");
        String scoreStandardTpl = ResManager.loadKDString("${filterConditionDesc} 触发${resultName}，该项得分${itemscore}；\n", "PbdRiskAgentCheckItemAnalysisAction_5", "scm-pbd-business");
        // Reused across indicators. scoreStandard is reset each pass and the other keys are
        // overwritten, so no value leaks from one indicator to the next.
        Map<String, Object> indicatorTplParams = new LinkedHashMap<>(8);

        Map<Long, List<PbdSubScoreStandardEntry>> subScoreStandardMap =
            checkItemDisplayInfo.getSubScoreStandardMap();
        // 遍历所有检查项-指标-维度-卡片数据
        for (PbdCheckResultDetailDisplayInfo item : checkItemDisplayInfo.getCheckResultDetailDisplayInfoList()) {

            String indicatorName = item.getIndicatorResult().getIndicatorName();
            String indicatorNumber = item.getIndicatorResult().getIndicatorNumber();
            String weight = "";
            indicatorTplParams.put("scoreStandard", "");
            if (!ObjectUtils.isEmpty(subScoreStandardMap)) {
                List<PbdSubScoreStandardEntry> subScoreStandardEntries =  subScoreStandardMap.get(item.getIndicatorId());
                if (!ObjectUtils.isEmpty(subScoreStandardEntries)) {
                    // The weight comes from the first sub-score entry only, e.g. 20.00 becomes
                    // "20" and prints as "20%".
                    weight =  subScoreStandardEntries.get(0).getWeight().stripTrailingZeros().toPlainString();

                    StringBuilder scoreStandardBuilder = new StringBuilder();
                    Map<String, Object> scoreStandardTplMap = new HashMap<>();
                    for (PbdSubScoreStandardEntry entry : subScoreStandardEntries) {
                        // Entries with a blank condition description add no scoring rule line.
                        if(StringUtils.isNotBlank(entry.getFilterConditionDesc())) {
                            scoreStandardTplMap.put("filterConditionDesc", entry.getFilterConditionDesc());
                            scoreStandardTplMap.put("resultName", entry.getResultName());
                            scoreStandardTplMap.put("itemscore", entry.getItemscore());
                            StringSubstitutor stringSubstitutor = new StringSubstitutor(scoreStandardTplMap);
                            scoreStandardBuilder.append(stringSubstitutor.replace(scoreStandardTpl));
                        }
                    }
                    indicatorTplParams.put("scoreStandard", scoreStandardBuilder.toString());
                }
            }

            indicatorTplParams.put("indicatorName", indicatorName);
            indicatorTplParams.put("indicatorNumber", indicatorNumber);
            indicatorTplParams.put("weight", weight);

            Object indicatorResultValue =  item.getIndicatorResult().getResult();
            // BigDecimal results are written with toPlainString so a value like 1E+3 prints as
            // "1000".
            if (indicatorResultValue instanceof BigDecimal) {
                indicatorTplParams.put("indicatorResult", ((BigDecimal) indicatorResultValue).toPlainString());
            } else {
                indicatorTplParams.put("indicatorResult", indicatorResultValue);
            }
            StringBuilder dimPromptBuilder = new StringBuilder();
            // 构造每个维度提示
            Map<String, String> dimPromptParams = new LinkedHashMap<>(cardOptinDatas.size());
            dimPromptParams.put("dimValueData", "");
            dimPromptParams.put("dimName", "");

            // Created once per indicator and shared by all matching cards. Later cards add to it
            // or overwrite entries with the same dimension value name.
            Map<String, String> dimValueDataMap = new LinkedHashMap<>(cardOptinDatas.size());
            // 遍历所有风险卡片
            for (PbdCardOptionData cardOptinData : cardOptinDatas) {
                Map<PbdDimValue, Map<Long, Object>> chartDataMap =
                    cardOptinData.getChartDataMap();

                Set<Long> indicatorIds =  cardOptinData.getIndicatorList().stream().map(PbdIndicator::getId).collect(Collectors.toSet());

                // Only cards whose indicator list contains this indicator contribute dimension
                // data.
                if (!ObjectUtils.isEmpty(chartDataMap)
                    && indicatorIds.contains(item.getIndicatorId())) {
                    Map<String, String> dimNumber2NameMap = new HashMap<>(chartDataMap.size());
                    for(PbdIndicatorDimEntry indicatorDimEntry : cardOptinData.getIndicatorDimEntryList()){
                        dimNumber2NameMap.put(indicatorDimEntry.getDim().getNumber(), indicatorDimEntry.getDim().getName());
                    }
                    for (Map.Entry<PbdDimValue, Map<Long, Object>> entry : chartDataMap.entrySet()) {

                        PbdDimValue dimValue = entry.getKey();
                        Map<Long, Object> indicatorId2ResultMap = entry.getValue();
                        // A dimension value with no result for this indicator is written as the
                        // text "null".
                        dimValueDataMap.put(dimValue.getName(), String.valueOf(indicatorId2ResultMap.get(item.getIndicatorId())));

                        // Overwritten for every chart entry, so the dimension name from the last
                        // entry processed is the one shown.
                        dimPromptParams.put("dimName", dimNumber2NameMap.get(dimValue.getDimNumber()));

                    }
                    dimPromptParams.put("dimValueData", JSON.toJSONString(dimValueDataMap));
                }
            }

            StringSubstitutor indicatorPromptSubstitutor =
                new StringSubstitutor(dimPromptParams);
            // Exactly one dimension block is produced per indicator, even when several cards
            // match.
            dimPromptBuilder.append(indicatorPromptSubstitutor.replace(dimPromptTpl));
            indicatorTplParams.put("dimPrompt", dimPromptBuilder.toString());

            StringSubstitutor stringSubstitutor =
                new StringSubstitutor(indicatorTplParams);
            prompt.append(stringSubstitutor.replace(indicatorTpl));
        }

        // 提示语最后删除换行符
        int lastIndexOfNewLine = prompt.lastIndexOf("\n");
        // Removes only the final newline character, leaving any earlier blank lines in place.
        if(lastIndexOfNewLine >= 0) {
            prompt.deleteCharAt(lastIndexOfNewLine);
        }

        return prompt.toString();
    }
}
