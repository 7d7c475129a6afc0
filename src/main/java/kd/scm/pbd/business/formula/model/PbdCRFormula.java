/*
 * Extends the platform CRFormula with one extra property, a PbdFormulaVarPrehandle holding the
 * variable pre-handling settings; its accessors only store and return that reference.
 */
package kd.scm.pbd.business.formula.model;

import kd.bos.entity.botp.CRFormula;

/**
 * scpbd专用的CRFormula扩展
 */
public class PbdCRFormula extends CRFormula {

    /**
     * 公式变量预处理属性
     */
    private PbdFormulaVarPrehandle formulaVarPrehandle;


    public PbdFormulaVarPrehandle getFormulaVarPrehandle() {
        return formulaVarPrehandle;
    }

    public void setFormulaVarPrehandle(PbdFormulaVarPrehandle formulaVarPrehandle) {
        this.formulaVarPrehandle = formulaVarPrehandle;
    }
}
