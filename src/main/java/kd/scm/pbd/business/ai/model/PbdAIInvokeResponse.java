/*
 * Holds the result of an AI invocation: aiType labels the result, and one of two message streams
 * carries the output. The setters store each stream as given. A Java Stream can be consumed only
 * once, so a stream from a getter supports a single pass by one reader.
 */
package kd.scm.pbd.business.ai.model;

import java.util.stream.Stream;

import kd.ai.sdk.model.agent.AgentMessage;
import kd.ai.sdk.model.prompt.PromptMessage;

/**
 * @Description AI调用结果
 */
public class PbdAIInvokeResponse {
    // 返回的类型
    private String aiType;
    private Stream<AgentMessage> agentMessageStream;

    private Stream<PromptMessage> promptMessageStream;

    public String getAiType() {
        return aiType;
    }

    public void setAiType(String aiType) {
        this.aiType = aiType;
    }

    public Stream<AgentMessage> getAgentMessageStream() {
        return agentMessageStream;
    }

    public void setAgentMessageStream(Stream<AgentMessage> agentMessageStream) {
        this.agentMessageStream = agentMessageStream;
    }

    public Stream<PromptMessage> getPromptMessageStream() {
        return promptMessageStream;
    }

    public void setPromptMessageStream(Stream<PromptMessage> promptMessageStream) {
        this.promptMessageStream = promptMessageStream;
    }
}
