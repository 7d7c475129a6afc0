/*
 * Serializable outcome of a control check for one target object. It records whether a must-fix
 * item was found, the prompt title and content, the operation and control strategy it applies to,
 * the target's id and form id, the result record id, whether AI should be opened, and a scheme
 * fingerprint. Every member is a plain accessor with no validation. Both boolean flags start
 * false, so a result nobody has filled reports no control and no AI.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;

/**
 * 监控管控结果
 */
public class PbdMonitorCtrlResult implements Serializable {

    /**
     * Fixed version id; changing it breaks deserialization of instances stored under the old
     * value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 检测结果id
     */
    private long resultId;

    /**
     *  true=检测到必须整改项，false=未检测到
     */
    private boolean isCtrl=false;

    /**
     * 提示标题
     */
    private String title;

    /**
     * 提示内容
     */
    private String content;

    /**
     * 操作标识
     */
    private String operation;

    /**
     * 管控策略标识
     */
    private String ctrlLevel;

    /**
     * 目标对象ID
     */
    private Object targetObjectId;

    /**
     * 目标对象formId
     */
    private String targetFormId;

    /**
     * 是否打开ai
     */
    private boolean openAI;

    /** 检测方案指纹 */
    private String schemeFingerprint;

    public String getSchemeFingerprint() {
        return schemeFingerprint;
    }

    public void setSchemeFingerprint(String schemeFingerprint) {
        this.schemeFingerprint = schemeFingerprint;
    }

    /**
     * openAI is a primitive boolean, so it defaults to false.
     */
    public boolean isOpenAI() {
        return openAI;
    }

    public void setOpenAI(boolean openAI) {
        this.openAI = openAI;
    }

    public String getTargetFormId() {
        return targetFormId;
    }

    public void setTargetFormId(String targetFormId) {
        this.targetFormId = targetFormId;
    }

    /**
     * Primitive long, so a result with no stored record reads 0.
     */
    public long getResultId() {
        return resultId;
    }

    public void setResultId(long resultId) {
        this.resultId = resultId;
    }

    /**
     * targetObjectId is typed Object so any id type fits; the value must itself be serializable
     * for this result to serialize.
     */
    public Object getTargetObjectId() {
        return targetObjectId;
    }

    public void setTargetObjectId(Object targetObjectId) {
        this.targetObjectId = targetObjectId;
    }

    public String getCtrlLevel() {
        return ctrlLevel;
    }

    public void setCtrlLevel(String ctrlLevel) {
        this.ctrlLevel = ctrlLevel;
    }

    /**
     * The field isCtrl is exposed as bean property ctrl through isCtrl and setCtrl; true marks a
     * must-fix item.
     */
    public boolean isCtrl() {
        return isCtrl;
    }

    public void setCtrl(boolean ctrl) {
        isCtrl = ctrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
