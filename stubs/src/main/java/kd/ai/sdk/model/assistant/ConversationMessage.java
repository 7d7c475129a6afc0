// Stand-in for the platform's assistant chat message: query, skill and input parameters (built with a builder).
package kd.ai.sdk.model.assistant;

import java.util.Map;

public class ConversationMessage {

    private String query;
    private String skillNumber;
    private SkillTypeEnum skillType;
    private Map<String, String> inputParams;

    public static Builder builder() {
        return new Builder();
    }

    public String getQuery() {
        return query;
    }

    public String getSkillNumber() {
        return skillNumber;
    }

    public Map<String, String> getInputParams() {
        return inputParams;
    }

    public static class Builder {
        private final ConversationMessage m = new ConversationMessage();

        public Builder query(String query) {
            m.query = query;
            return this;
        }

        public Builder skillNumber(String skillNumber) {
            m.skillNumber = skillNumber;
            return this;
        }

        public Builder skillType(SkillTypeEnum skillType) {
            m.skillType = skillType;
            return this;
        }

        public Builder inputParams(Map<String, String> inputParams) {
            m.inputParams = inputParams;
            return this;
        }

        public ConversationMessage build() {
            return m;
        }
    }
}
