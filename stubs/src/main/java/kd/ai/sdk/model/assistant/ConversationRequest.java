// Stand-in for the platform's assistant chat request (built with a builder).
package kd.ai.sdk.model.assistant;

public class ConversationRequest {

    private String sessionId;
    private ConversationMessage message;
    private String chatTraceId;

    public static Builder builder() {
        return new Builder();
    }

    public String getSessionId() {
        return sessionId;
    }

    public ConversationMessage getMessage() {
        return message;
    }

    public static class Builder {
        private final ConversationRequest r = new ConversationRequest();

        public Builder sessionId(String sessionId) {
            r.sessionId = sessionId;
            return this;
        }

        public Builder message(ConversationMessage message) {
            r.message = message;
            return this;
        }

        public Builder chatTraceId(String chatTraceId) {
            r.chatTraceId = chatTraceId;
            return this;
        }

        public ConversationRequest build() {
            return r;
        }
    }
}
