/*
 * Holds the ordered preprocessing items for a formula variable; the initializer and the setter
 * keep the list non-null.
 */
package kd.scm.pbd.business.formula.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 公式变量预处理属性
 */
public class PbdFormulaVarPrehandle implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 变量预处理项，按顺序执行
     */
    private List<PbdFormulaVarPrehandleItem> varPrehandleItems = new ArrayList<>();

    /**
     * Never null; setting null leaves an empty list.
     */
    public List<PbdFormulaVarPrehandleItem> getVarPrehandleItems() {
        // Returns the live list, so a caller that adds or removes items changes this object.
        return varPrehandleItems;
    }

    public void setVarPrehandleItems(List<PbdFormulaVarPrehandleItem> varPrehandleItems) {
        // Keeps the given list itself rather than a copy, so the caller's later changes show
        // through.
        this.varPrehandleItems = varPrehandleItems != null ? varPrehandleItems : new ArrayList<>();
    }
}
