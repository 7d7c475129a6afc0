/*
 * Carries the parameters of a risk agent analysis request through the OpenAPI layer. Its field
 * names match the keys PbdRiskAnalysisAction.invokeAction reads from its request map. If
 * monitorResultId is set there, the existing result is returned; otherwise monitorSchemeId, billId
 * and formId drive a new analysis, and sessionId is written onto the result. All ids are strings
 * here, though that action parses billId, monitorSchemeId and monitorResultId as longs.
 */
package kd.scm.pbd.business.riskagent.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class PbdRiskAgentAnalysisRequest implements Serializable {

    private static final long serialVersionUID = 456413461L;

    /**
     * If this value reaches the action, it must be a numeric string, since Long.valueOf throws on
     * anything else.
     */
    @ApiParam(value = "风险监控方案", example = "13456132416")
    private String monitorSchemeId;

    @ApiParam(value = "单据id", example = "13456132411236")
    private String billId;

    @ApiParam(value = "表单标识", example = "mal_order")
    private String formId;

    @ApiParam(value = "会话id", example = "2265430791876188160")
    private String sessionId;

    /**
     * Unlike the other four accessors, the monitorResultId getter and setter are not marked as
     * required.
     */
    @ApiParam(value = "监控结果id", example = "1235437918761881612")
    private String monitorResultId;

    public @ApiParam(value = "监控结果id", example = "1235437918761881612") String getMonitorResultId() {
        return monitorResultId;
    }

    public void setMonitorResultId(@ApiParam(value = "监控结果id", example = "1235437918761881612") String monitorResultId) {
        this.monitorResultId = monitorResultId;
    }

    public @ApiParam(value = "风险监控方案", required = true, example = "13456132416") String getMonitorSchemeId() {
        return monitorSchemeId;
    }

    public void setMonitorSchemeId(@ApiParam(value = "风险监控方案", required = true, example = "13456132416") String monitorSchemeId) {
        this.monitorSchemeId = monitorSchemeId;
    }

    public @ApiParam(value = "单据id", required = true, example = "13456132411236") String getBillId() {
        return billId;
    }

    public void setBillId(@ApiParam(value = "单据id", required = true, example = "13456132411236") String billId) {
        this.billId = billId;
    }

    public @ApiParam(value = "表单标识", required = true, example = "mal_order") String getFormId() {
        return formId;
    }

    public void setFormId(@ApiParam(value = "表单标识", required = true, example = "mal_order") String formId) {
        this.formId = formId;
    }

    public @ApiParam(value = "会话id", required = true, example = "2265430791876188160") String getSessionId() {
        return sessionId;
    }

    public void setSessionId(@ApiParam(value = "会话id", required = true, example = "2265430791876188160") String sessionId) {
        this.sessionId = sessionId;
    }
}
