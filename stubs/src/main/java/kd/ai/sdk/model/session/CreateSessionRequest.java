// Stand-in for the platform's AI session creation request (built with a builder).
package kd.ai.sdk.model.session;

public class CreateSessionRequest {

    private Long assistantId;

    public static Builder builder() {
        return new Builder();
    }

    public Long getAssistantId() {
        return assistantId;
    }

    public static class Builder {
        private final CreateSessionRequest r = new CreateSessionRequest();

        public Builder assistantId(Long assistantId) {
            r.assistantId = assistantId;
            return this;
        }

        public CreateSessionRequest build() {
            return r;
        }
    }
}
