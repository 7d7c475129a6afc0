// Stand-in for the platform's prompt completion request (built with a builder).
package kd.ai.sdk.model.prompt;

import java.util.Map;

public class PromptRequest {

    private String promptNumber;
    private String input;
    private Map<String, String> varParams;
    private String sessionId;

    public static Builder builder() {
        return new Builder();
    }

    public String getPromptNumber() {
        return promptNumber;
    }

    public String getInput() {
        return input;
    }

    public Map<String, String> getVarParams() {
        return varParams;
    }

    public String getSessionId() {
        return sessionId;
    }

    public static class Builder {
        private final PromptRequest r = new PromptRequest();

        public Builder promptNumber(String promptNumber) {
            r.promptNumber = promptNumber;
            return this;
        }

        public Builder input(String input) {
            r.input = input;
            return this;
        }

        public Builder varParams(Map<String, String> varParams) {
            r.varParams = varParams;
            return this;
        }

        public Builder sessionId(String sessionId) {
            r.sessionId = sessionId;
            return this;
        }

        public PromptRequest build() {
            return r;
        }
    }
}
