/*
 * Plain holder for one pre-handling entry: the variable to pre-handle, the CRFormula applied to
 * it, and a text description. The accessors store and return values without any checks, so nulls
 * pass through unchanged.
 */
package kd.scm.pbd.business.formula.model;

import kd.bos.entity.botp.CRFormula;

/**
 * 公式变量预处理项
 */
public class PbdFormulaVarPrehandleItem {

    /**
     * 需要预处理的变量
     */
    private String variable;

    /**
     * 处理该变量的公式
     */
    private CRFormula handleFormula;

    /**
     * 处理公式说明
     */
    private String desc;

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public CRFormula getHandleFormula() {
        return handleFormula;
    }

    public void setHandleFormula(CRFormula handleFormula) {
        this.handleFormula = handleFormula;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
