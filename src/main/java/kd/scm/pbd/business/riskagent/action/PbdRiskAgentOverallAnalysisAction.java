/*
 * GPT action that merges per-check-item results into one Markdown table. Each input parameter is a
 * JSON string array, and index i across all arrays describes the same check item. Cells have pipes
 * escaped and line breaks turned into <br>. Analysis and suggestion come from each item's
 * prompt-output JSON when provided. Any failure is rethrown as a business exception holding the
 * stack trace.
 */
package kd.scm.pbd.business.riskagent.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.scm.common.util.ExceptionUtil;

import org.apache.commons.text.StringSubstitutor;

/**
 * 风险智能体-整体分析
 * 汇总单据所有检查项风险情况，输出Markdown表格
 *
 */
public class PbdRiskAgentOverallAnalysisAction implements IGPTAction {

    public Map<String, String> invokeAction(String action, Map<String, String> params) {

        // Any error, such as a null params map, malformed JSON or a short array, becomes a
        // KDBizException carrying the full stack trace.
        try {
            // 获取输入参数：各检查项信息数组
            String checkItemIdArr = params.get("checkItemIdArr");
            String checkItemNameArr = params.get("checkItemNameArr");
            String dimNameArr = params.get("dimNameArr");
            String assessmentMethodNameArr = params.get("assessmentMethodNameArr");
            String checkResultNameArr = params.get("checkResultNameArr");
            String indicatorListArr = params.get("indicatorsArr");
            String promptOutputArr = params.get("promptOutputArr");

            // The arrays are parallel: every list is read at index i up to checkItemIdList's size,
            // so each must be at least that long.
            List<String> checkItemIdList = JSON.parseArray(checkItemIdArr, String.class);
            List<String> checkItemNameList = JSON.parseArray(checkItemNameArr, String.class);
            List<String> dimNameList = JSON.parseArray(dimNameArr, String.class);
            List<String> assessmentMethodNameList = JSON.parseArray(assessmentMethodNameArr, String.class);
            List<String> checkResultNameList = JSON.parseArray(checkResultNameArr, String.class);
            List<String> indicatorListList = JSON.parseArray(indicatorListArr, String.class);
            List<String> promptOutputList = JSON.parseArray(promptOutputArr, String.class);

            // The header text is translatable; the separator row below must keep seven columns to
            // match it.
            String checkItemDataHead = ResManager.loadKDString("| 名称              | 检查维度    | 评价方法                 | 检查结果            | 关联指标          | 分析                  | 建议                    |\n",
                "PbdRiskAgentOverallAnalysisAction_1", "scm-pbd-business");
            String checkItemDataHeadMDFormat =
                "| ----------------- | ----------- | ------------------------ | ------------------- | ----------------- | --------------------- | ----------------------- |\n";
            checkItemDataHead = checkItemDataHead + checkItemDataHeadMDFormat;

            // ${key:-} renders an empty cell when the value is missing or null, which covers
            // analysis and suggestion when no prompt output is given.
            String dataTpl =
                "| ${checkItemName} | ${dimName} | ${assessmentMethodName} | ${checkResultName} | ${indicatorList} | ${checkItemAnalysis:-} | ${checkItemSuggestion:-} |\n";

            StringBuilder checkItemDatasBuilder = new StringBuilder(checkItemDataHead);

            for (int i = 0; i < checkItemIdList.size(); i++) {

                Map<String, Object> dataTplParams = new HashMap<>(16);
                dataTplParams.put("checkItemName", checkItemNameList.get(i));
                dataTplParams.put("dimName", dimNameList.get(i));
                dataTplParams.put("assessmentMethodName", assessmentMethodNameList.get(i));
                dataTplParams.put("checkResultName", checkResultNameList.get(i));
                dataTplParams.put("indicatorList", indicatorListList.get(i));
                // Without prompt output, the analysis and suggestion cells are left empty.
                if (!ObjectUtils.isEmpty(promptOutputList)) {
                    String promptOutput = promptOutputList.get(i);
                    // Each prompt output must be a JSON object; missing analysis or suggestion
                    // keys yield null and so an empty cell.
                    JSONObject promptOutputJo = JSON.parseObject(promptOutput);
                    dataTplParams.put("checkItemAnalysis", promptOutputJo.getString("checkItemAnalysis"));
                    dataTplParams.put("checkItemSuggestion", promptOutputJo.getString("checkItemSuggestion"));
                }

                // Pipes and line breaks are escaped so each value stays in its own cell and row.
                dataTplParams.replaceAll((key, cell) -> cell == null ? null
                    : String.valueOf(cell).replace("|", "\\|").replaceAll("\\r?\\n", "<br>"));
                StringSubstitutor stringSubstitutor = new StringSubstitutor(dataTplParams);
                checkItemDatasBuilder.append(stringSubstitutor.replace(dataTpl));
            }

            // 输出
            Map<String, String> resultMap = new HashMap<>(16);
            resultMap.put("checkItemDatas", checkItemDatasBuilder.toString());
            return resultMap;
        } catch (Exception e) {
            String stackTrace = ExceptionUtil.getStackTrace(e);
            // The message is the whole stack trace text, not just the exception's message.
            throw new KDBizException(stackTrace);
        }
    }
}
