/*
 * Runs risk analyses and follow-up chats on one AI assistant through PbdAIService, then relays the
 * streamed agent messages to the client over a channel whose key comes from the session id.
 * Analysis puts the request ids into the input map, invokes the analysis skill and hands the
 * stream to a pool thread. That thread sends multi-message values raw, passes chat text through a
 * streaming tag processor into PbdRiskAgentTagEventHandler, and forwards error descriptions. Chat
 * first reads earlier analysis output for the same session from gai_log and merges the caller's
 * params over it. It then invokes the chat skill and sends each chunk as a PbdWebSocketMessage
 * between start and end markers.
 */
package kd.scm.pbd.business.riskagent.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.sdk.model.agent.AgentMessage;
import kd.ai.sdk.model.assistant.SkillTypeEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.ai.model.PbdAIInvokeParam;
import kd.scm.pbd.business.ai.model.PbdAIInvokeResponse;
import kd.scm.pbd.business.ai.service.PbdAIService;
import kd.scm.pbd.business.ai.service.PbdAIStreamingTagProcessor;
import kd.scm.pbd.business.riskagent.model.PbdRiskAgentAnalysisRequest;
import kd.scm.pbd.business.riskagent.model.PbdRiskAgentAnalysisTaskResponse;
import kd.scm.pbd.business.riskagent.model.PbdRiskAgentChatRequest;
import kd.scm.pbd.business.riskagent.model.PbdWebSocketMessage;
import kd.scm.pbd.business.riskagent.service.PbdRiskAgentAnalysisService;
import kd.scm.pbd.business.riskagent.util.PbdRiskAgentUtil;

public class PbdPurchaseRiskAgentAnalysisServiceImpl implements PbdRiskAgentAnalysisService {

    /**
     * The two skill numbers pick which skill of the same assistant (ASSISTANTID) runs: this one
     * for createAnalysisTask, the next one for chat.
     */
    private static final String SKILLNUMBER_ANALYSIS = "process-25102809087F4B";
    private static final String SKILLNUMBER_CHAT = "process-2511175FCBFCE7";
    private static final Long ASSISTANTID = 2328281193755304960L;
    private static final Log log = LogFactory.getLog(PbdPurchaseRiskAgentAnalysisServiceImpl.class);

    @Override
    public PbdRiskAgentAnalysisTaskResponse createAnalysisTask(PbdRiskAgentAnalysisRequest request) {
        // Returns after the invoke call itself has returned, while the message stream is still
        // consumed on a pool thread. The session id (the one created for a blank request session)
        // is answered so the caller can follow that channel.
        log.info("kd.scm.pbd.business.riskagent.service.impl.PbdPurchaseRiskAgentAnalysisServiceImpl.createAnalysisTask.request: " + request);

        // 启动异步任务
        String sessionId = this.invokeAssistant(request);

        // The status is always "processing" because the analysis is still running when this
        // returns. The client learns about progress and the end only through the message channel.
        PbdRiskAgentAnalysisTaskResponse response = new PbdRiskAgentAnalysisTaskResponse();
        response.setStatus("processing");
        response.setSessionId(sessionId);
        return response;
    }

    @Override
    public void chat(PbdRiskAgentChatRequest chatRequest) {
        // 注入部分上下文数据
        Map<String, String> inputParams = new HashMap<>();

        // Reuses the analysis results of this session: it takes the log row whose action step
        // output mentions "checkItemDatas". queryOne yields a single row, so if several rows
        // match, only one of them feeds the chat.
        QFilter qFilter = new QFilter("chatsessionid", QCP.equals, chatRequest.getSessionId()).and(
                new QFilter("entryentity.steptype", QCP.equals, "action"))
                .and(new QFilter("entryentity.stepoutput_tag", QCP.like, "%checkItemDatas%"));
        DynamicObject gaiLogDyn = QueryServiceHelper.queryOne("gai_log", "entryentity.stepoutput_tag", qFilter.toArray());
        if (null != gaiLogDyn) {
            String stepOutput = gaiLogDyn.getString("entryentity.stepoutput_tag");
            // Only output starting with "{" goes to the JSON parser, so plain-text step output is
            // skipped. If the parsed object has no checkItemDatas key, getString gives null and
            // the map stores a null value.
            if (StringUtils.isNotBlank(stepOutput) && stepOutput.startsWith("{")) {
                JSONObject stepOutputJo = JSONObject.parseObject(stepOutput);
                if (stepOutputJo != null) {
                    inputParams.put("checkItemDatas", stepOutputJo.getString("checkItemDatas"));
                }
            }
        }

        // A second lookup finds the generation step whose output contains "<report>". That output
        // is passed whole and unparsed as reportData.
        QFilter reportFilter = new QFilter("chatsessionid", QCP.equals, chatRequest.getSessionId()).and(
                new QFilter("entryentity.steptype", QCP.equals, "generation"))
                .and(new QFilter("entryentity.stepoutput_tag", QCP.like, "%<report>%"));
        DynamicObject reportLogDyn = QueryServiceHelper.queryOne("gai_log", "entryentity.stepoutput_tag", reportFilter.toArray());
        if (null != reportLogDyn) {
            String stepOutput = reportLogDyn.getString("entryentity.stepoutput_tag");
            if (stepOutput != null) {
                inputParams.put("reportData", stepOutput);
            }
        }

        // 合并前端传入的参数
        if (!ObjectUtils.isEmpty(chatRequest.getInputParams())) {
            // putAll runs after both log lookups, so caller keys win. For example, a caller that
            // sends "reportData" replaces the report read from the log.
            inputParams.putAll(chatRequest.getInputParams());
        }

        // 调用AI助手进行对话
        PbdAIService aiService = PbdBusinessFactory.serviceOf(PbdAIService.class);
        PbdAIInvokeParam invokeParam = PbdAIInvokeParam.paramForAssistant(ASSISTANTID, SKILLNUMBER_CHAT,
                SkillTypeEnum.PROCESS, chatRequest.getUserInput(), inputParams);
        // Passing the analysis session id keeps the chat in the same assistant session. Because
        // the channel key is derived from that same id, chat replies reach the channel the
        // analysis used.
        invokeParam.setSessionId(chatRequest.getSessionId());
        PbdAIInvokeResponse response = aiService.invoke(invokeParam);

        // 获取当前对话的唯一标识
        String identifyType = PbdRiskAgentUtil.getIdentifyType(invokeParam.getSessionId());
        // The stream is consumed on a pool thread tagged with the current trace id, so chat
        // returns right after invoke. Results arrive only through the channel.
        ThreadPools.executeOnce(RequestContext.get().getTraceId(), () -> {
            handleResponse(identifyType, response);
        });
    }

    /**
     * Sends one start message, then one append message per chat or error message in stream order,
     * then one end message. For example, chunks "Hi" and " there" produce start, append "Hi",
     * append " there", end. Any exception is only logged, so if it occurs before the end message,
     * that message is not sent.
     */
    private static void handleResponse(String identifyType, PbdAIInvokeResponse response) {
        try {
            // 推送给前端开始标识
            PbdWebSocketMessage startMessage = new PbdWebSocketMessage();
            startMessage.setStatus("start");
            MsgSendFactory.getSender().send(identifyType, JSON.toJSONString(startMessage));

            // 处理AI助手的返回数据
            response.getAgentMessageStream().forEach(message -> {

                // 处理chat类型消息
                if (message.isChat()) {
                    // Each chunk is forwarded at once as its own append message, with no buffering
                    // or tag parsing, unlike the analysis path.
                    AgentMessage.ChatData data = (AgentMessage.ChatData) message.getData();
                    PbdWebSocketMessage webSocketMessage = new PbdWebSocketMessage();
                    webSocketMessage.setMessage(data.getMessage());
                    webSocketMessage.setStatus("append");
                    MsgSendFactory.getSender().send(identifyType, JSON.toJSONString(webSocketMessage));
                }

                // 处理异常消息
                if (message.isError()) {
                    // The error description is sent in the same append form as normal chat text,
                    // so the client shows it inline in the reply.
                    log.warn("对话异常：" + JSON.toJSONString(message));
                    String desc = ((AgentMessage.ErrorData) message.getData()).getDesc();
                    PbdWebSocketMessage webSocketMessage = new PbdWebSocketMessage();
                    webSocketMessage.setMessage(desc);
                    webSocketMessage.setStatus("append");
                    MsgSendFactory.getSender().send(identifyType, JSON.toJSONString(webSocketMessage));
                }

            });

            // 通知前端整个会话流程结束
            PbdWebSocketMessage endMessage = new PbdWebSocketMessage();
            endMessage.setStatus("end");
            MsgSendFactory.getSender().send(identifyType, JSON.toJSONString(endMessage));
        } catch (Exception e) {
            log.info(ExceptionUtil.getStackTrace(e));
        }
    }


    /**
     * Unlike chat, this path sends no start marker; the handler's onStreamComplete sends the end.
     * It has no try/catch, so an exception stops processing of the rest of the stream. Answers the
     * session id, the one created for a blank request session included.
     */
    private String invokeAssistant(PbdRiskAgentAnalysisRequest request) {

        // 注入调智能体需要的参数
        Map<String, String> inputParams = new HashMap<>();
        // The four request values go into the map unchanged; HashMap also accepts null for any of
        // them.
        inputParams.put("monitorSchemeId", request.getMonitorSchemeId());
        inputParams.put("billId", request.getBillId());
        inputParams.put("formId", request.getFormId());
        inputParams.put("monitorResultId", request.getMonitorResultId());

        // 流式标签消息处理器
        PbdAIStreamingTagProcessor chatMsgProcessor = new PbdAIStreamingTagProcessor();

        // 调用AI助手，启动异步任务
        PbdAIService aiService = PbdBusinessFactory.serviceOf(PbdAIService.class);
        PbdAIInvokeParam invokeParam = PbdAIInvokeParam.paramForAssistant(ASSISTANTID, SKILLNUMBER_ANALYSIS,
                SkillTypeEnum.PROCESS, "analyze", inputParams);
        invokeParam.setSessionId(request.getSessionId());
        PbdAIInvokeResponse response = aiService.invoke(invokeParam);

        // 获取当前对话的唯一标识
        String sessionId = invokeParam.getSessionId();
        // The id is read from invokeParam after invoke rather than from the request, so a session
        // created for a blank request session is picked up. Both the channel key and the tag
        // handler use this id.
        String identifyType = PbdRiskAgentUtil.getIdentifyType(sessionId);
        PbdRiskAgentTagEventHandler chatMsgTagEventHandler = new PbdRiskAgentTagEventHandler(identifyType, sessionId);

        // The lambda captures response, the processor and the handler, and the stream is read on
        // the pool thread after invokeAssistant has already returned the session id.
        ThreadPools.executeOnce(RequestContext.get().getTraceId(), () -> {
            // 处理AI助手的返回数据
            response.getAgentMessageStream().forEach(message -> {

                // 处理multi_msg类型消息
                if (message.isMultiMsg()) {
                    AgentMessage.MultiMsgData data = (AgentMessage.MultiMsgData) message.getData();
                    for (AgentMessage.MessageElement msg : data.getMsgList()) {
                        // Multi-message elements are sent as their raw values, not wrapped in
                        // PbdWebSocketMessage, one send per element in list order.
                        MsgSendFactory.getSender().send(identifyType, msg.getValue());
                    }
                }

                // 处理chat类型消息
                if (message.isChat()) {
                    AgentMessage.ChatData data = (AgentMessage.ChatData) message.getData();
                    // Chat text is not sent here directly: the processor reads tags across chunks
                    // and calls the handler, which does the sending.
                    chatMsgProcessor.processStream(data.getMessage(), chatMsgTagEventHandler);
                }

                // 处理异常消息
                if (message.isError()) {
                    log.error("对话异常：" + JSON.toJSONString(message));
                    String desc = ((AgentMessage.ErrorData) message.getData()).getDesc();
                    // On this path the error description is sent as a bare string, whereas chat
                    // wraps it in an append message.
                    MsgSendFactory.getSender().send(identifyType, desc);
                }
            });
            // Runs only after forEach has walked the whole stream without an exception, so the
            // handler's completion step comes after every chunk has been processed.
            chatMsgTagEventHandler.onStreamComplete();
        });
        return sessionId;
    }
}
