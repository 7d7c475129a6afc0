// Stand-in for the platform's AI flow run request (built with a builder).
package kd.ai.sdk.model.agent;

import java.util.Map;

public class RunFlowRequest {

    private String flowNumber;
    private String query;
    private Map<String, String> params;
    private String sessionId;

    public static Builder builder() {
        return new Builder();
    }

    public String getFlowNumber() {
        return flowNumber;
    }

    public String getQuery() {
        return query;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getSessionId() {
        return sessionId;
    }

    public static class Builder {
        private final RunFlowRequest r = new RunFlowRequest();

        public Builder flowNumber(String flowNumber) {
            r.flowNumber = flowNumber;
            return this;
        }

        public Builder query(String query) {
            r.query = query;
            return this;
        }

        public Builder params(Map<String, String> params) {
            r.params = params;
            return this;
        }

        public Builder sessionId(String sessionId) {
            r.sessionId = sessionId;
            return this;
        }

        public RunFlowRequest build() {
            return r;
        }
    }
}
