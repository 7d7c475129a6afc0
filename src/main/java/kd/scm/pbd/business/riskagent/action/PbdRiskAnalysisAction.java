/*
 * Serves a GPT skill action that returns a risk summary for one business bill as a map of strings.
 * invokeAction either reuses a monitor result whose id the caller already has, or asks the pbd
 * IPbdMonitorSchemeService to run riskAnalysis on the bill under a given monitor scheme and takes
 * the first result id it returns. Both paths meet in getResultResultByMonitorResultId. That method
 * may stamp the session id on the stored pbd_monitor_result record, then builds the display model
 * and turns it into JSON strings through getRiskResult and getRiskFactor. Calls share no state
 * apart from the logger.
 */
package kd.scm.pbd.business.riskagent.action;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.business.monitor.builder.PbdMonitorModelBuilder;
import kd.scm.pbd.business.monitor.model.PbdCheckItemDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdCheckResultDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdHeadCardCompData;
import kd.scm.pbd.business.monitor.model.PbdMonitorResDisplayModel;

public class PbdRiskAnalysisAction implements IGPTAction {

    private final static Log log = LogFactory.getLog(PbdRiskAnalysisAction.class);

    /**
     * Reads monitorResultId, monitorSchemeId, billId, formId and sessionId from requestMap. When
     * the bill cannot be found or the analysis yields no ids, the returned map is empty rather
     * than null.
     */
    @Override
    public Map<String, String> invokeAction(String skillId, Map<String, String> requestMap) {
        log.info("kd.scm.pbd.business.riskagent.action.PbdRiskAnalysisAction.invokeAction");
        String monitorResultId = requestMap.get("monitorResultId");
        String monitorSchemeId = requestMap.get("monitorSchemeId");
        String billId = requestMap.get("billId");
        String formId = requestMap.get("formId");
        String sessionId = requestMap.get("sessionId");
        Map<String, String> resultMap = new HashMap<>(16);
        // A non-blank monitorResultId skips analysis entirely, so the scheme, bill and form keys
        // are then never read or parsed.
        if (StringUtils.isNotBlank(monitorResultId)) {
            return getResultResultByMonitorResultId(sessionId, monitorResultId);
        }
        // billId must be a numeric string here, because Long.parseLong throws
        // NumberFormatException on null or non-numeric input; Long.valueOf does the same for
        // monitorSchemeId below.
        QFilter filter = new QFilter("id", "=", Long.parseLong(billId));
        // Only the id is selected, just to confirm that the bill exists in the formId entity
        // before analysis runs.
        DynamicObject businessInfo = QueryServiceHelper.queryOne(formId, "id", new QFilter[]{filter});
        Set<Object> billIdSet = new HashSet<>();
        if (null != businessInfo) {
            billIdSet.add(businessInfo.get("id"));
            // The service receives a set holding the one bill id, the scheme id as a Long and
            // formId. Its result map is read for the new result ids under "ids" as a JSON array
            // string.
            Map<String, Object> results = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm", "pbd", "IPbdMonitorSchemeService", "riskAnalysis", new Object[]{billIdSet, Long.valueOf(monitorSchemeId), formId});
            log.info("results:" + results);
            Object idsStr = results.get("ids");
            if (StringUtils.isNotBlank(idsStr)) {
                // Only the first id is used: an "ids" value of "[101,102]" yields monitorResultId
                // "101".
                List<Object> ids = (List<Object>) SerializationUtils.fromJsonString(String.valueOf(idsStr), List.class);
                if (!ObjectUtils.isEmpty(ids)) {
                    monitorResultId = String.valueOf(ids.get(0));
                    resultMap = getResultResultByMonitorResultId(sessionId, monitorResultId);
                }
            }
        }
        return resultMap;
    }

    /**
     * Builds the response map for an existing result id, which must parse as a Long.
     * monitorResultId echoes the input, checkItemDisplayInfos and checkItemNames are JSON strings,
     * and riskResult is the JSON of getRiskResult.
     */
    private static Map<String, String> getResultResultByMonitorResultId(String sessionId, String monitorResultId) {
        Map<String, String> resultMap = new HashMap<>(16);
        // With a blank sessionId the stored result is left untouched; otherwise its sessionid
        // field is overwritten and saved before the display model is built.
        if (StringUtils.isNotBlank(sessionId)) {
            DynamicObject monitorResDyn = BusinessDataServiceHelper.loadSingle(Long.valueOf(monitorResultId), "pbd_monitor_result");
            monitorResDyn.set("sessionid", sessionId);
            log.info("monitorResDyn.sessionId has been set");
            SaveServiceHelper.update(monitorResDyn);
        }
        PbdMonitorResDisplayModel monitorResDisplayModel = PbdMonitorModelBuilder.getMonitorResDisplayModelByResultId(Long.valueOf(monitorResultId), null);
        List<PbdCheckItemDisplayInfo> checkItemDisplayInfos = monitorResDisplayModel.getCheckItemDisplayInfos();
        resultMap.put("checkItemDisplayInfos", PbdMonitorModelBuilder.checkItemDisplayInfos2Json(checkItemDisplayInfos));
        // Names appear in the same order as the check item list, for example ["A","B"].
        resultMap.put("checkItemNames", JSONObject.toJSONString(checkItemDisplayInfos.stream().map(PbdCheckItemDisplayInfo::getCheckItemName).collect(Collectors.toList())));
        resultMap.put("monitorResultId", monitorResultId);
        Map<String, Object> riskResult = getRiskResult(monitorResDisplayModel, checkItemDisplayInfos);
        resultMap.put("riskResult", JSONObject.toJSONString(riskResult));
        return resultMap;
    }

    /**
     * Scores are rounded half-up to two places, so 87.455 becomes 87.46, and a missing score is
     * reported as 0. riskTotalScore is always the string "100", and title is a fixed localized
     * label.
     */
    private static Map<String, Object> getRiskResult(PbdMonitorResDisplayModel monitorResDisplayModel, List<PbdCheckItemDisplayInfo> checkItemDisplayInfos) {
        Map<String, Object> riskResult = new HashMap<>();
        riskResult.put("title", ResManager.loadKDString("风险结果汇总", "PbdRiskAnalysisAction_0", "scm-pbd-business", new Object[0]));
        riskResult.put("riskLevel", monitorResDisplayModel.getRisklevelname());
        riskResult.put("riskScore", monitorResDisplayModel.getScore() == null ? BigDecimal.ZERO : monitorResDisplayModel.getScore().setScale(2, RoundingMode.HALF_UP));
        riskResult.put("riskTotalScore", "100");
        PbdHeadCardCompData headCardCompData = monitorResDisplayModel.getHeadCardCompData();
        // Without head card data the riskColor key is left out instead of being set to null.
        if (headCardCompData != null) {
            riskResult.put("riskColor", headCardCompData.getMonitorResultColor());
        }
        // Adds one factor per check item, kept in list order; an empty check item list gives an
        // empty riskFactors array.
        List<Map<String, Object>> riskFactors = new ArrayList<>(checkItemDisplayInfos.size());
        for (PbdCheckItemDisplayInfo checkItemDisplayInfo : checkItemDisplayInfos) {
            Map<String, Object> riskFactor = getRiskFactor(checkItemDisplayInfo);
            riskFactors.add(riskFactor);
        }

        riskResult.put("riskFactors", riskFactors);
        return riskResult;
    }

    /**
     * Builds one factor map per check item, using the same two-place half-up rounding and zero
     * default as the overall score.
     */
    private static Map<String, Object> getRiskFactor(PbdCheckItemDisplayInfo checkItemDisplayInfo) {
        Map<String, Object> riskFactor = new HashMap<>();
        riskFactor.put("title", checkItemDisplayInfo.getCheckItemName());
        riskFactor.put("score", checkItemDisplayInfo.getItemScore() == null ? BigDecimal.ZERO : checkItemDisplayInfo.getItemScore().setScale(2, RoundingMode.HALF_UP));
        PbdCheckResultDisplayInfo resultDisplayInfo = checkItemDisplayInfo.getResultDisplayInfo();
        // color and riskLevel are added only when the item has result display info, so consumers
        // must cope with their absence.
        if (resultDisplayInfo != null) {
            riskFactor.put("color", resultDisplayInfo.getDisplayColor());
            riskFactor.put("riskLevel", resultDisplayInfo.getCheckResultName());
        }

        return riskFactor;
    }
}
