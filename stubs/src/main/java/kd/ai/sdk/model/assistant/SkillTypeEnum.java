// Stand-in for the platform's assistant skill type.
package kd.ai.sdk.model.assistant;

public enum SkillTypeEnum {
    PROCESS
}
