// Stand-in for the platform's AI service client: no model runs; sessions get fresh ids and every stream answers the request's own text as chat messages.
package kd.ai.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import kd.ai.sdk.model.agent.AgentMessage;
import kd.ai.sdk.model.agent.RunAgentRequest;
import kd.ai.sdk.model.agent.RunFlowRequest;
import kd.ai.sdk.model.assistant.ConversationRequest;
import kd.ai.sdk.model.prompt.PromptMessage;
import kd.ai.sdk.model.prompt.PromptRequest;
import kd.ai.sdk.model.session.CreateSessionRequest;
import kd.ai.sdk.model.session.CreateSessionResponse;

public class SDKClient {

    private static final int CHUNKS = 3;
    /**
     * Each service call only adds its request to this process-wide list and sends nothing
     * anywhere, unlike the platform client, which passes requests on to the AI service. The list
     * keeps growing until clearRequests is called.
     */
    private static final List<Object> REQUESTS = new ArrayList<>();

    public static SDKClient create() {
        return new SDKClient();
    }

    /** Every request the services received, oldest first (for the host and tests). */
    public static List<Object> requests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    public static void clearRequests() {
        synchronized (REQUESTS) {
            REQUESTS.clear();
        }
    }

    public PromptService getPromptService() {
        return new PromptService();
    }

    public AgentService getAgentService() {
        return new AgentService();
    }

    public SessionService getSessionService() {
        return new SessionService();
    }

    public AssistantService getAssistantService() {
        return new AssistantService();
    }

    private static void record(Object request) {
        synchronized (REQUESTS) {
            REQUESTS.add(request);
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /** The text cut into a few chunks, or one error message when a required part is missing. */
    private static <M> Stream<M> answer(String error, String text, Function<String, M> chat, Function<String, M> fail) {
        if (error == null && isBlank(text)) {
            error = "empty query";
        }
        if (error != null) {
            return Stream.of(fail.apply(error));
        }
        List<M> out = new ArrayList<>(CHUNKS);
        int size = (text.length() + CHUNKS - 1) / CHUNKS;
        for (int i = 0; i < text.length(); i += size) {
            out.add(chat.apply(text.substring(i, Math.min(text.length(), i + size))));
        }
        return out.stream();
    }

    public static class PromptService {
        public Stream<PromptMessage> createCompletionStream(PromptRequest request) {
            record(request);
            String error = isBlank(request.getPromptNumber()) ? "no prompt number" : null;
            return answer(error, request.getInput(), PromptMessage::chat, PromptMessage::error);
        }
    }

    public static class AgentService {
        public Stream<AgentMessage> runFlow(RunFlowRequest request) {
            record(request);
            String error = isBlank(request.getFlowNumber()) ? "no flow number" : null;
            return answer(error, request.getQuery(), AgentMessage::chat, AgentMessage::error);
        }

        public Stream<AgentMessage> runAgent(RunAgentRequest request) {
            record(request);
            String error = isBlank(request.getAgentNumber()) ? "no agent number" : null;
            return answer(error, request.getQuery(), AgentMessage::chat, AgentMessage::error);
        }
    }

    public static class SessionService {
        public CreateSessionResponse createSession(CreateSessionRequest request) {
            record(request);
            return new CreateSessionResponse(UUID.randomUUID().toString().replace("-", ""));
        }
    }

    public static class AssistantService {
        public Stream<AgentMessage> chat(ConversationRequest request) {
            record(request);
            String error = null;
            if (isBlank(request.getSessionId())) {
                error = "no session";
            } else if (request.getMessage() == null) {
                error = "no message";
            }
            String query = request.getMessage() == null ? null : request.getMessage().getQuery();
            return answer(error, query, AgentMessage::chat, AgentMessage::error);
        }
    }
}
