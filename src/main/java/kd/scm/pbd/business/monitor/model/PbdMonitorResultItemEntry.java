/*
 * Per-check-item count row inside a monitor result: the check item, the check result it belongs
 * to, and the number of related bills. It is a serializable class with plain accessors.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;

/**
 * 检测项目统计结果
 */
public class PbdMonitorResultItemEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 检测项目id
     */
    private Long checkItemId;

    /**
     * 检测结果id
     */
    private Long checkResultId;

    /**
     * 检测项目关联单据数量
     */
    private int count;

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

    /**
     * Primitive int, so an item with no related bills, or one never counted, reads 0.
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
