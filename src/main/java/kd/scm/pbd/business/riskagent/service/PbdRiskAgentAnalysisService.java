/*
 * Service contract for AI analysis of a risk control result: one call starts an analysis and
 * returns its task details, a second continues a conversation about that analysis.
 */
package kd.scm.pbd.business.riskagent.service;

import kd.scm.pbd.business.riskagent.model.PbdRiskAgentAnalysisRequest;
import kd.scm.pbd.business.riskagent.model.PbdRiskAgentAnalysisTaskResponse;
import kd.scm.pbd.business.riskagent.model.PbdRiskAgentChatRequest;

public interface PbdRiskAgentAnalysisService {

    /**
     * 创建AI对风险管控结果进行分析的任务
     *
     * @param request 请求参数
     * @return 创建结果
     */
    PbdRiskAgentAnalysisTaskResponse createAnalysisTask(PbdRiskAgentAnalysisRequest request);


    /**
     * AI对风险管控的分析结果可以进行对话
     *
     * @param chatRequest 请求参数
     */
    void chat(PbdRiskAgentChatRequest chatRequest);
}
