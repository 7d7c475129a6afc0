/*
 * Serializable holder for the outcome of one operating indicator. It carries the indicator id and
 * name, the risk level it fell into (id, name and display colour), its risk score and the full
 * computation result object. There is no logic here: callers fill the fields through setters after
 * evaluating the indicator, then read them back. Serializing an instance also serializes the
 * referenced indicatorResult whenever that field is not null.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.scm.pbd.business.indicator.model.PbdIndicatorResult;

/**
 *
 * 运营体征 领域模型
 *
 */
public class PbdIndicatorSlimInfo implements Serializable {
    /**
     * Fixed version id: changing it makes instances serialized under the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 456789745452L;
    /**
     * 运营体征id
     */
    private Long indicatorId;

    /**
     * 运营体征名称
     */
    private String indicatorName;
    /**
     * 风险等级id
     */
    private long indicatorLevelId;

    /**
     * 风险等级名称
     */
    private String indicatorLevelName;
    /**
     * 风险等级颜色
     */
    private String indicatorLevelColor;
    /**
     * 风险得分
     */
    private BigDecimal indicatorScore;

    /**
     * 指标运算结果集
     */
    private PbdIndicatorResult indicatorResult;

    /**
     * indicatorId is a boxed Long, so it reads null until set, unlike the primitive level id
     * below.
     */
    public Long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(Long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public String getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    /**
     * indicatorLevelId is a primitive long, so an unset level reads as 0 rather than null.
     */
    public long getIndicatorLevelId() {
        return indicatorLevelId;
    }

    public void setIndicatorLevelId(long indicatorLevelId) {
        this.indicatorLevelId = indicatorLevelId;
    }

    public String getIndicatorLevelName() {
        return indicatorLevelName;
    }

    public void setIndicatorLevelName(String indicatorLevelName) {
        this.indicatorLevelName = indicatorLevelName;
    }

    public String getIndicatorLevelColor() {
        return indicatorLevelColor;
    }

    public void setIndicatorLevelColor(String indicatorLevelColor) {
        this.indicatorLevelColor = indicatorLevelColor;
    }

    /**
     * Null until set; no default score is assumed.
     */
    public BigDecimal getIndicatorScore() {
        return indicatorScore;
    }

    public void setIndicatorScore(BigDecimal indicatorScore) {
        this.indicatorScore = indicatorScore;
    }

    /**
     * Returns the stored result object itself, so changes made through it are visible to every
     * holder of this instance.
     */
    public PbdIndicatorResult getIndicatorResult() {
        return indicatorResult;
    }

    public void setIndicatorResult(PbdIndicatorResult indicatorResult) {
        this.indicatorResult = indicatorResult;
    }
}
