/*
 * Holds the form ID and the loaded DynamicObject of the record being checked. It is a plain
 * mutable holder with no validation, and both fields stay null until their setters are called.
 */
package kd.scm.pbd.business.indicator.model;

import kd.bos.dataentity.entity.DynamicObject;

public class PbdCheckInput {

    /**
     * 目标业务单即校验对象
     */
    private String targetFormId;
    /**
     * 即该校验对象, 核算后的数据源的DynamicObject
     */
    private DynamicObject targetObj;

    public DynamicObject getTargetObj() {
        return targetObj;
    }

    public void setTargetObj(DynamicObject targetObj) {
        this.targetObj = targetObj;
    }

    public String getTargetFormId() {
        return targetFormId;
    }

    public void setTargetFormId(String targetFormId) {
        this.targetFormId = targetFormId;
    }
}
