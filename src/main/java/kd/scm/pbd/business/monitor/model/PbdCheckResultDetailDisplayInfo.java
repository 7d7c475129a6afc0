package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.scm.pbd.business.indicator.model.PbdIndicatorResult;

/**
 *
 * 监控项指标检查明细 展示模型
 *
 */
public class PbdCheckResultDetailDisplayInfo implements Serializable {

    private static final long serialVersionUID = 456789745451L;
    /**
     * 运营体征id
     */
    private Long indicatorId;

    /**
     * 运营体征名称
     */
    private String indicatorName;

    /**
     * 运营体征编码
     */
    private String indicatorNumber;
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
     * 指标权重
     */
    private BigDecimal indicatorWeight;

    /**
     * 确认理由
     */
    private String confirmReason;

    /**
     * 确认人id
     */
    private long confirmUserId;

    /**
     * 确认时间
     */
    private Date confirmTime;

    /**
     * 展示信息
     */
    private String showMsg;

    /**
     * 指标运算结果集
     */
    private PbdIndicatorResult indicatorResult;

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

    public String getIndicatorNumber() {
        return indicatorNumber;
    }

    public void setIndicatorNumber(String indicatorNumber) {
        this.indicatorNumber = indicatorNumber;
    }

    /**
     * Primitive, so a row without a level reads as 0.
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

    public String getConfirmReason() {
        return confirmReason;
    }

    public void setConfirmReason(String confirmReason) {
        this.confirmReason = confirmReason;
    }

    public long getConfirmUserId() {
        return confirmUserId;
    }

    public void setConfirmUserId(long confirmUserId) {
        this.confirmUserId = confirmUserId;
    }

    public Date getConfirmTime() {
        return confirmTime;
    }

    public void setConfirmTime(Date confirmTime) {
        this.confirmTime = confirmTime;
    }

    public String getShowMsg() {
        return showMsg;
    }

    public void setShowMsg(String showMsg) {
        this.showMsg = showMsg;
    }

    public PbdIndicatorResult getIndicatorResult() {
        return indicatorResult;
    }

    public void setIndicatorResult(PbdIndicatorResult indicatorResult) {
        this.indicatorResult = indicatorResult;
    }
}
