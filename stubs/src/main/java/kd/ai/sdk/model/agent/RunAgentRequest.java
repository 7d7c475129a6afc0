// Stand-in for the platform's AI agent run request (built with a builder).
package kd.ai.sdk.model.agent;

public class RunAgentRequest {

    private String agentNumber;
    private String query;
    private String sessionId;

    public static Builder builder() {
        return new Builder();
    }

    public String getAgentNumber() {
        return agentNumber;
    }

    public String getQuery() {
        return query;
    }

    public String getSessionId() {
        return sessionId;
    }

    public static class Builder {
        private final RunAgentRequest r = new RunAgentRequest();

        public Builder agentNumber(String agentNumber) {
            r.agentNumber = agentNumber;
            return this;
        }

        public Builder query(String query) {
            r.query = query;
            return this;
        }

        public Builder sessionId(String sessionId) {
            r.sessionId = sessionId;
            return this;
        }

        public RunAgentRequest build() {
            return r;
        }
    }
}
