/*
 * Describes one indicator under a check item: its name, result text, level, score, percentage
 * weight and abnormal flag. It is a plain serializable bean whose only logic is an abnormal check
 * that tolerates null.
 */
package kd.scm.pbd.business.riskagent.model;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class MonitorIndicatorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("指标名称")
    private String indicatorName;

    @ApiParam("指标结果")
    private String indicatorResult;

    @ApiParam("指标等级")
    private String indicatorLevel;

    @ApiParam("指标得分")
    private BigDecimal indicatorScore;

    @ApiParam("指标权重(%)")
    private BigDecimal indicatorWeight;

    /**
     * The flag is a nullable Boolean, so it has three states: true, false and unset.
     */
    @ApiParam("是否异常指标")
    private Boolean isAbnormal;

    public String getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    public String getIndicatorResult() {
        return indicatorResult;
    }

    public void setIndicatorResult(String indicatorResult) {
        this.indicatorResult = indicatorResult;
    }

    public String getIndicatorLevel() {
        return indicatorLevel;
    }

    public void setIndicatorLevel(String indicatorLevel) {
        this.indicatorLevel = indicatorLevel;
    }

    public BigDecimal getIndicatorScore() {
        return indicatorScore;
    }

    public void setIndicatorScore(BigDecimal indicatorScore) {
        this.indicatorScore = indicatorScore;
    }

    public BigDecimal getIndicatorWeight() {
        return indicatorWeight;
    }

    public void setIndicatorWeight(BigDecimal indicatorWeight) {
        this.indicatorWeight = indicatorWeight;
    }

    /**
     * Returns the raw flag, which can be null.
     */
    public Boolean getAbnormal() {
        return isAbnormal;
    }

    public void setAbnormal(Boolean abnormal) {
        isAbnormal = abnormal;
    }

    /**
     * Treats an unset flag as not abnormal, so a null isAbnormal gives false.
     */
    public boolean isAbnormal() {
        return Boolean.TRUE.equals(this.isAbnormal);
    }
}
