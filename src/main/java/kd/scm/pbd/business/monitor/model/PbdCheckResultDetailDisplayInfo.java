/*
 * Display row for one indicator's check detail within a monitoring item. It extends the slim
 * indicator info with the indicator number and weight, who confirmed the result, when and why, and
 * a message to show. Every field is a plain accessor with no checks.
 */
package kd.scm.pbd.business.monitor.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 *
 * 监控项指标检查明细 展示模型
 *
 * The slim info (indicator, level, score, result) plus number, weight, confirmation and message.
 */
public class PbdCheckResultDetailDisplayInfo extends PbdIndicatorSlimInfo {

    /**
     * Fixed version id; changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = 456789745451L;

    /**
     * 运营体征编码
     */
    private String indicatorNumber;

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

    public String getIndicatorNumber() {
        return indicatorNumber;
    }

    public void setIndicatorNumber(String indicatorNumber) {
        this.indicatorNumber = indicatorNumber;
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

    /**
     * A primitive long, so this reads 0 rather than null when never set, whereas confirmTime reads
     * null.
     */
    public long getConfirmUserId() {
        return confirmUserId;
    }

    public void setConfirmUserId(long confirmUserId) {
        this.confirmUserId = confirmUserId;
    }

    /**
     * Returns the stored Date object itself, so changing it changes this row.
     */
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
}
