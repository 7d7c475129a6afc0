/*
 * Carries the control-decision part of one supplier risk monitoring result, filled by the supplier
 * risk query service from the parsed ctrlresult_tag JSON plus the monitoring result's own id. When
 * that JSON is blank or fails to parse, every field except monitorResultId stays null.
 */
package kd.scm.pbd.business.riskagent.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 监控数据（来自 ctrlresult_tag JSON）
 */
@ApiModel
public class SupplierRiskMonitorInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    @ApiParam("监控结果ID")
    private Long monitorResultId;
    @ApiParam("是否管控（是否阻断单据操作）")
    private Boolean isCtrl;
    @ApiParam("管控级别，如error/warning")
    private String ctrlLevel;
    @ApiParam("管控提示标题")
    private String ctrlTitle;
    @ApiParam("管控提示内容")
    private String ctrlContent;
    @ApiParam("管控针对的操作，如submit/audit")
    private String operation;
    @ApiParam("目标单据标识")
    private String targetFormId;
    @ApiParam("是否开启AI分析")
    private Boolean openAI;

    public Long getMonitorResultId() {
        return monitorResultId;
    }

    public void setMonitorResultId(Long monitorResultId) {
        this.monitorResultId = monitorResultId;
    }

    /**
     * Returns the stored Boolean as is, so it can be null when no control data was parsed; use
     * isCtrl() for a plain yes/no.
     */
    public Boolean getCtrl() {
        return isCtrl;
    }

    public void setCtrl(Boolean ctrl) {
        this.isCtrl = ctrl;
    }

    /**
     * Null-safe form of the flag: it gives true only when the stored value is Boolean.TRUE, so
     * both null and false yield false.
     */
    public boolean isCtrl() {
        return Boolean.TRUE.equals(this.isCtrl);
    }

    public String getCtrlLevel() {
        return ctrlLevel;
    }

    public void setCtrlLevel(String ctrlLevel) {
        this.ctrlLevel = ctrlLevel;
    }

    public String getCtrlTitle() {
        return ctrlTitle;
    }

    public void setCtrlTitle(String ctrlTitle) {
        this.ctrlTitle = ctrlTitle;
    }

    public String getCtrlContent() {
        return ctrlContent;
    }

    public void setCtrlContent(String ctrlContent) {
        this.ctrlContent = ctrlContent;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getTargetFormId() {
        return targetFormId;
    }

    public void setTargetFormId(String targetFormId) {
        this.targetFormId = targetFormId;
    }

    public Boolean getOpenAI() {
        return openAI;
    }

    public void setOpenAI(Boolean openAI) {
        this.openAI = openAI;
    }
}
