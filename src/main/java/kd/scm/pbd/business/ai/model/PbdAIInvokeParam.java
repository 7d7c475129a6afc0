/*
 * Carries the parameters of one AI invocation. Four static factories each build a param for one
 * invocation kind: prompt, flow, agent or assistant. Each factory fills that kind's target
 * identifier, the query and the input parameters, and tags type with the PbdAITypeEnum code. The
 * type field shows which target field was filled; the targets of the other kinds stay null. No
 * factory sets promptId or sessionId; they are set only through their setters.
 */
package kd.scm.pbd.business.ai.model;

import java.io.Serializable;
import java.util.Map;

import kd.ai.sdk.model.assistant.SkillTypeEnum;

public class PbdAIInvokeParam implements Serializable {

    /**
     * A fixed serialVersionUID; changing it makes instances serialized earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = 777777788888L;

    // 调用类型
    private String type;

    // 应用id
    private Long assistantId;

    // 技能编号
    private String skillNumber;
    /**
     * Among the factories, only paramForAssistant sets this field.
     */
    private SkillTypeEnum skillTypeEnum;

    // Prompt id
    private Long promptId;

    /**
     * This field identifies the prompt for paramForPrompt; promptId is a separate field that no
     * factory fills.
     */
    private String promptNumber;
    // Process 编号
    private String processNumber;

    // Agent编号
    private String agentNumber;

    // 输入问题
    private String query;

    // 输入参数
    private Map<String, String> inputParams;
    /**
     * No factory sets sessionId, so it is null unless setSessionId is called.
     */
    private String sessionId;

    public String getSkillNumber() {
        return skillNumber;
    }

    public void setSkillNumber(String skillNumber) {
        this.skillNumber = skillNumber;
    }

    public String getPromptNumber() {
        return promptNumber;
    }

    public void setPromptNumber(String promptNumber) {
        this.promptNumber = promptNumber;
    }

    public String getAgentNumber() {
        return agentNumber;
    }

    public void setAgentNumber(String agentNumber) {
        this.agentNumber = agentNumber;
    }

    public SkillTypeEnum getSkillTypeEnum() {
        return skillTypeEnum;
    }

    public void setSkillTypeEnum(SkillTypeEnum skillTypeEnum) {
        this.skillTypeEnum = skillTypeEnum;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }


    /**
     * Example: paramForPrompt("p1", "hi", map) gives type "1" and promptNumber "p1", while
     * processNumber, agentNumber and assistantId stay null.
     */
    public static PbdAIInvokeParam paramForPrompt(String promptNumber, String query, Map<String, String> inputParams) {
        PbdAIInvokeParam invokeParam = new PbdAIInvokeParam();
        invokeParam.setPromptNumber(promptNumber);
        invokeParam.setQuery(query);
        invokeParam.setType(PbdAITypeEnum.PROMPT.getVal());
        invokeParam.setInputParams(inputParams);
        return invokeParam;
    }

    /**
     * Sets type to "3"; only processNumber is filled as the target.
     */
    public static PbdAIInvokeParam paramForFlow(String processNumber, String query, Map<String, String> inputParams) {
        PbdAIInvokeParam invokeParam = new PbdAIInvokeParam();
        invokeParam.setProcessNumber(processNumber);
        invokeParam.setQuery(query);
        invokeParam.setType(PbdAITypeEnum.FLOW.getVal());
        invokeParam.setInputParams(inputParams);
        return invokeParam;
    }


    /**
     * Sets type to "2"; only agentNumber is filled as the target.
     */
    public static PbdAIInvokeParam paramForAgent(String agentNumber, String query, Map<String, String> inputParams) {
        PbdAIInvokeParam invokeParam = new PbdAIInvokeParam();
        invokeParam.setAgentNumber(agentNumber);
        invokeParam.setQuery(query);
        invokeParam.setType(PbdAITypeEnum.AGENT.getVal());
        invokeParam.setInputParams(inputParams);
        return invokeParam;
    }

    /**
     * The only factory that fills three target fields (assistantId, skillNumber and
     * skillTypeEnum); type becomes "4".
     */
    public static PbdAIInvokeParam paramForAssistant(Long assistantId, String skillNumber, SkillTypeEnum skillTypeEnum, String query,
                                                     Map<String, String> inputParams) {
        PbdAIInvokeParam invokeParam = new PbdAIInvokeParam();
        invokeParam.setAssistantId(assistantId);
        invokeParam.setSkillNumber(skillNumber);
        invokeParam.setSkillTypeEnum(skillTypeEnum);
        invokeParam.setQuery(query);
        invokeParam.setType(PbdAITypeEnum.ASSISTANT.getVal());
        invokeParam.setInputParams(inputParams);
        return invokeParam;
    }


    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Map<String, String> getInputParams() {
        return inputParams;
    }

    /**
     * The map reference is stored as given, so later changes to the caller's map show up here.
     */
    public void setInputParams(Map<String, String> inputParams) {
        this.inputParams = inputParams;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(Long assistantId) {
        this.assistantId = assistantId;
    }

    public Long getPromptId() {
        return promptId;
    }

    public void setPromptId(Long promptId) {
        this.promptId = promptId;
    }

    public String getProcessNumber() {
        return processNumber;
    }

    public void setProcessNumber(String processNumber) {
        this.processNumber = processNumber;
    }


}
