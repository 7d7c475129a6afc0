/*
 * Mutable parameter bundle for one control check. It holds the page operation, the business object
 * number, the target records or the filters used to find them, a control strategy, a force flag
 * and a prompt template (PbdMonitorMsg). No method relates the fields to one another. Callers
 * decide whether to supply the targets directly or through conditionFilters, and both lists stay
 * null until set.
 */
package kd.scm.pbd.business.monitor.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 监控管控参数
 */
public class PbdMonitorCtrlParam {

    /**
     * 页面操作标识
     */
    private String operation;

    /**
     * 业务对象标识
     */
    private String bizObjectNumber;

    /**
     * 目标对象
     */
    private List<DynamicObject> targets;

    /**
     * 目标获取条件过滤器
     */
    private List<QFilter> conditionFilters;

    /**
     * 管控策略标识
     */
    private String ctrlLevel;

    /**
     * 是否强制
     */
    private boolean force = false;

    /**
     * 管控提示信息
     */
    private PbdMonitorMsg msg;


    /**
     * force starts as false, so a parameter built without calling setForce is a non-forced check.
     */
    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    /**
     * Null unless a template was set; title and content live inside the PbdMonitorMsg.
     */
    public PbdMonitorMsg getMsg() {
        return msg;
    }

    public void setMsg(PbdMonitorMsg msg) {
        this.msg = msg;
    }

    public List<QFilter> getConditionFilters() {
        return conditionFilters;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show through this
     * parameter.
     */
    public void setConditionFilters(List<QFilter> conditionFilters) {
        this.conditionFilters = conditionFilters;
    }

    public String getCtrlLevel() {
        return ctrlLevel;
    }

    public void setCtrlLevel(String ctrlLevel) {
        this.ctrlLevel = ctrlLevel;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    /**
     * Stores the caller's list reference without copying, so targets added afterwards are seen by
     * readers of this parameter.
     */
    public void setTargets(List<DynamicObject> targets) {
        this.targets = targets;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getBizObjectNumber() {
        return bizObjectNumber;
    }

    public void setBizObjectNumber(String bizObjectNumber) {
        this.bizObjectNumber = bizObjectNumber;
    }

}
