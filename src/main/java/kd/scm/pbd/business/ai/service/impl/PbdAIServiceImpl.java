/*
 * Sends one request to the AI platform SDK and returns the response stream it opens. invoke
 * compares the param's type with four values: prompt, flow, assistant and agent. It builds that
 * kind of request from the param's fields and stores the returned stream on a new response. Prompt
 * output goes to the prompt stream and the other three go to the agent stream.
 */
package kd.scm.pbd.business.ai.service.impl;

import kd.ai.sdk.SDKClient;
import kd.ai.sdk.model.agent.RunAgentRequest;
import kd.ai.sdk.model.agent.RunFlowRequest;
import kd.ai.sdk.model.assistant.ConversationMessage;
import kd.ai.sdk.model.assistant.ConversationRequest;
import kd.ai.sdk.model.prompt.PromptRequest;
import kd.ai.sdk.model.session.CreateSessionRequest;
import kd.ai.sdk.model.session.CreateSessionResponse;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pbd.business.ai.model.PbdAIInvokeParam;
import kd.scm.pbd.business.ai.model.PbdAIInvokeResponse;
import kd.scm.pbd.business.ai.model.PbdAITypeEnum;
import kd.scm.pbd.business.ai.service.PbdAIService;

/**
 * @description AI平台服务
 */
public class PbdAIServiceImpl implements PbdAIService {

    /**
     * A new SDK client is made for each call. The type checks are separate ifs, not else-ifs. A
     * null or unmatched type skips all of them and returns a response with no stream set.
     */
    @Override
    public PbdAIInvokeResponse invoke(PbdAIInvokeParam invokeParam) {
        PbdAIInvokeResponse response = new PbdAIInvokeResponse();
        SDKClient client = SDKClient.create();

        // 调用提示词
        if (PbdAITypeEnum.PROMPT.getVal().equals(invokeParam.getType())) {
            PromptRequest request = PromptRequest.builder()
                    .promptNumber(invokeParam.getPromptNumber())
                    .input(invokeParam.getQuery())
                    .varParams(invokeParam.getInputParams())
                    .sessionId(invokeParam.getSessionId())
                    .build();
            // The stream is stored without being read, so the caller consumes it.
            response.setPromptMessageStream(client.getPromptService().createCompletionStream(request));
        }

        // 调用工作流
        if (PbdAITypeEnum.FLOW.getVal().equals(invokeParam.getType())) {
            RunFlowRequest flowRequest = RunFlowRequest.builder()
                    .flowNumber(invokeParam.getProcessNumber())
                    .query(invokeParam.getQuery()).params(invokeParam.getInputParams())
                    .sessionId(invokeParam.getSessionId()).build();
            response.setAgentMessageStream(client.getAgentService().runFlow(flowRequest));
        }

        // 调用助手
        if (PbdAITypeEnum.ASSISTANT.getVal().equals(invokeParam.getType())) {
            String sessionId = invokeParam.getSessionId();
            // With no session id, a fresh session is created for the assistant. Its id is written
            // back to the param, so the caller can address the session's messages.
            if (StringUtils.isBlank(invokeParam.getSessionId())) {
                CreateSessionRequest sessionRequest = CreateSessionRequest.builder()
                        .assistantId(invokeParam.getAssistantId())
                        .build();
                CreateSessionResponse sessionResponse = client.getSessionService().createSession(sessionRequest);
                sessionId = sessionResponse.getSessionId();
                invokeParam.setSessionId(sessionId);
            }
            // Uses the passed session id, or the one just created. The query, skill number, skill
            // type and input params travel inside one conversation message.
            ConversationRequest chatRequest = ConversationRequest.builder()
                    .sessionId(sessionId)
                    .message(ConversationMessage.builder()
                            .query(invokeParam.getQuery())
                            .skillNumber(invokeParam.getSkillNumber())
                            .skillType(invokeParam.getSkillTypeEnum())
                            .inputParams(invokeParam.getInputParams())
                            .build())
                    .chatTraceId("")
                    .build();
            response.setAgentMessageStream(client.getAssistantService().chat(chatRequest));
        }

        // 调用智能体
        if (PbdAITypeEnum.AGENT.getVal().equals(invokeParam.getType())) {
            // The agent number goes through String.valueOf because the request takes it as text.
            RunAgentRequest request = RunAgentRequest.builder()
                    .agentNumber(String.valueOf(invokeParam.getAgentNumber())).query(invokeParam.getQuery())
                    .sessionId(invokeParam.getSessionId()).build();
            response.setAgentMessageStream(client.getAgentService().runAgent(request));
        }
        return response;
    }
}
