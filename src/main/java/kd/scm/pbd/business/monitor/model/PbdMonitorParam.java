/*
 * Input for running a monitor scheme. The scheme comes either as a loaded PbdMonitorScheme or as
 * its id alone. The targets come either as a list of ids or as a DynamicObjectCollection. Each
 * constructor except the no-argument one sets exactly one scheme field and at most one target
 * field, leaving the rest null, so consumers must check which pair is present. The field
 * initializer makes triggerUpdateBusinessInfo true under every constructor unless a caller later
 * sets it false.
 */
package kd.scm.pbd.business.monitor.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 方案检测参数模型
 */
public class PbdMonitorParam {

    /**
     * 检测方案
     */
    private PbdMonitorScheme monitorScheme;

    /**
     * Alternative to monitorScheme; if both are set through setters, nothing here keeps them
     * consistent.
     */
    private Long schemeId;

    /**
     * 检测对象id
     */
    private List<Object> targetObjectIds;

    /**
     * 检测对象col
     */
    private DynamicObjectCollection targetObjectCol;

    /**
     * 是否触发更新业务信息，默认开启
     */
    private boolean triggerUpdateBusinessInfo=true;

    /**
     * Leaves every field null except triggerUpdateBusinessInfo, which stays true.
     */
    public PbdMonitorParam() {
    }

    public PbdMonitorParam(Long schemeId, List<Object> targetObjectIds) {
        this.schemeId = schemeId;
        this.targetObjectIds = targetObjectIds;
    }

    /**
     * Targets given as loaded records; targetObjectIds stays null.
     */
    public PbdMonitorParam(PbdMonitorScheme monitorScheme, DynamicObjectCollection targetObject) {
        this.monitorScheme = monitorScheme;
        this.targetObjectCol = targetObject;

    }

    public PbdMonitorParam(Long schemeId, DynamicObjectCollection targetObject) {
        this.schemeId = schemeId;
        this.targetObjectCol = targetObject;
    }


    public PbdMonitorParam(PbdMonitorScheme monitorScheme, List<Object> targetObjectIds) {

        this.monitorScheme = monitorScheme;
        this.targetObjectIds = targetObjectIds;
    }

    /**
     * Scheme id only: both target fields remain null, so any targets must be added through
     * setters.
     */
    public PbdMonitorParam(Long schemeId) {
        this.schemeId = schemeId;
    }

    public PbdMonitorParam(PbdMonitorScheme monitorScheme) {
        this.monitorScheme = monitorScheme;
    }


    public PbdMonitorScheme getMonitorScheme() {
        return monitorScheme;
    }

    public void setMonitorScheme(PbdMonitorScheme monitorScheme) {
        this.monitorScheme = monitorScheme;
    }

    public DynamicObjectCollection getTargetObjectCol() {
        return targetObjectCol;
    }

    public void setTargetObjectCol(DynamicObjectCollection targetObjectCol) {
        this.targetObjectCol = targetObjectCol;
    }

    public List<Object> getTargetObjectIds() {
        return targetObjectIds;
    }

    public void setTargetObjectIds(List<Object> targetObjectIds) {
        this.targetObjectIds = targetObjectIds;
    }

    /**
     * True by default through the field initializer; a caller must call
     * setTriggerUpdateBusinessInfo(false) to skip the update.
     */
    public boolean isTriggerUpdateBusinessInfo() {
        return triggerUpdateBusinessInfo;
    }

    public void setTriggerUpdateBusinessInfo(boolean triggerUpdateBusinessInfo) {
        this.triggerUpdateBusinessInfo = triggerUpdateBusinessInfo;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    /**
     * Leaves out targetObjectCol, so a parameter built from a collection prints
     * targetObjectIds=null and hides its targets.
     */
    @Override
    public String toString() {
        return "PbdMonitorParam{" +
                "targetObjectIds=" + targetObjectIds +
                ", monitorScheme=" + monitorScheme +
                ", schemeId=" + schemeId +
                ", triggerUpdateBusinessInfo=" + triggerUpdateBusinessInfo +
                '}';
    }
}
