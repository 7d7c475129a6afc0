/*
 * Serializable, reduced view of one sub-score standard row: the risk-level result id and name, its
 * score, the filter condition text, and the veto flag with its strategy.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class PbdSubScoreSlimEntry implements Serializable {
    private static final long serialVersionUID = 1324234325L;

    private Long resultId;                  // 风险等级结果id
    private String resultName;              // 风险等级结果名称
    private BigDecimal itemscore;           // 风险等级分值
    private String filterConditionDesc;     // 过滤条件
    /**
     * Veto defaults to false, but vetoStrategy starts null here, unlike PbdSubScoreStandardEntry,
     * which defaults it to the SCORE_ZERO code. A strategy is present on this object only if a
     * caller sets one.
     */
    private boolean veto = false;           // 是否一票否决
    private String vetoStrategy;            // 一票否决策略


    public Long getResultId() {
        return resultId;
    }

    public void setResultId(Long resultId) {
        this.resultId = resultId;
    }

    public String getResultName() {
        return resultName;
    }

    public void setResultName(String resultName) {
        this.resultName = resultName;
    }

    public BigDecimal getItemscore() {
        return itemscore;
    }

    public void setItemscore(BigDecimal itemscore) {
        this.itemscore = itemscore;
    }

    public String getFilterConditionDesc() {
        return filterConditionDesc;
    }

    public void setFilterConditionDesc(String filterConditionDesc) {
        this.filterConditionDesc = filterConditionDesc;
    }

    public boolean isVeto() {
        return veto;
    }

    public void setVeto(boolean veto) {
        this.veto = veto;
    }

    public String getVetoStrategy() {
        return vetoStrategy;
    }

    public void setVetoStrategy(String vetoStrategy) {
        this.vetoStrategy = vetoStrategy;
    }
}
