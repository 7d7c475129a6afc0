/*
 * Serializable detail row of a monitor result that ties one check item to one dimension value. It
 * holds the ids, the dimension value and its name, the deducted score and weight, and the check
 * item's result and per-bill result objects. Accessors are interleaved with the field
 * declarations, but each pair touches only its own field. Nothing computes itemscore from weight.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 检测结果子实体行
 */
public class PbdMonitorResultEntry implements Serializable {


    private static final long serialVersionUID = 1L;

    /**
     * 检测维度值
     */
    private Object dimValue;

    /**
     * Display name kept beside dimValue; setting one does not update the other.
     */
    public String getDimValueName() {
        return dimValueName;
    }

    public void setDimValueName(String dimValueName) {
        this.dimValueName = dimValueName;
    }

    private String dimValueName;

    /**
     * 检测项目id
     */
    private Long checkItemId;

    /**
     * 检测结果id
     */
    private Long checkResultId;

    /**
     * 检测项目扣分分数
     */
    private BigDecimal itemscore;

    /**
     * 检测项目权重
     */
    private BigDecimal weight;

    /**
     * Null until set; no default weight is applied.
     */
    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    public BigDecimal getItemscore() {
        return itemscore;
    }

    public void setItemscore(BigDecimal itemscore) {
        this.itemscore = itemscore;
    }

    /**
     * 检测项目结果
     */
    private PbdCheckItemResult checkItemResult;
    /**
     * 检测项目单据结果
     */
    private PbdCheckItemEntryResult checkItemEntryResult;

    /**
     * Nested result objects are serialized along with the row whenever they are not null.
     */
    public PbdCheckItemResult getCheckItemResult() {
        return checkItemResult;
    }

    public void setCheckItemResult(PbdCheckItemResult checkItemResult) {
        this.checkItemResult = checkItemResult;
    }

    public PbdCheckItemEntryResult getCheckItemEntryResult() {
        return checkItemEntryResult;
    }

    public void setCheckItemEntryResult(PbdCheckItemEntryResult checkItemEntryResult) {
        this.checkItemEntryResult = checkItemEntryResult;
    }

    public Object getDimValue() {
        return dimValue;
    }

    public void setDimValue(Object dimValue) {
        this.dimValue = dimValue;
    }

    public Long getCheckItemId() {
        return checkItemId;
    }

    public void setCheckItemId(Long checkItemId) {
        this.checkItemId = checkItemId;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }
}
