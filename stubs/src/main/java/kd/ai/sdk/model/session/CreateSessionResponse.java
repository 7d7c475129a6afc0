// Stand-in for the platform's AI session creation answer: the new session id.
package kd.ai.sdk.model.session;

public class CreateSessionResponse {

    private final String sessionId;

    public CreateSessionResponse(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
