/*
 * Request body of the risk agent chat API: the session to continue, the user's text and optional
 * input parameters. The same ApiParam metadata is repeated on each field, its getter and its
 * setter parameter, so a changed description or example must be made in all three places to stay
 * consistent.
 */
package kd.scm.pbd.business.riskagent.model;

import java.io.Serializable;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class PbdRiskAgentChatRequest implements Serializable {

    private static final long serialVersionUID = 456413462L;

    /**
     * required=true is declared metadata only; nothing in this class rejects a null or empty
     * value.
     */
    @ApiParam(value = "会话id", required = true, example = "2265430791876188160")
    private String sessionId;

    /**
     * Keys and values are strings, as in the example, where billId is given as quoted text.
     */
    @ApiParam(value = "输入参数", example = "{\"billId\":\"13456132411236\"}")
    private Map<String, String> inputParams;

    @ApiParam(value = "用户输入", required = true, example = "该供应商有哪些风险？")
    private String userInput;

    public @ApiParam(value = "会话id", required = true, example = "2265430791876188160") String getSessionId() {
        return sessionId;
    }

    public void setSessionId(@ApiParam(value = "会话id", required = true, example = "2265430791876188160") String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * May be null; the chat service merges it over the parameters it reads from the session log.
     */
    public @ApiParam(value = "输入参数", example = "{\"billId\":\"13456132411236\"}") Map<String, String> getInputParams() {
        return inputParams;
    }

    public void setInputParams(@ApiParam(value = "输入参数", example = "{\"billId\":\"13456132411236\"}") Map<String, String> inputParams) {
        this.inputParams = inputParams;
    }

    public @ApiParam(value = "用户输入", required = true, example = "该供应商有哪些风险？") String getUserInput() {
        return userInput;
    }

    public void setUserInput(@ApiParam(value = "用户输入", required = true, example = "该供应商有哪些风险？") String userInput) {
        this.userInput = userInput;
    }
}
