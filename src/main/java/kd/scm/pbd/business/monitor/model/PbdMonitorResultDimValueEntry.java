/*
 * One aggregated row per dimension value inside a monitor result: the value, the check result id
 * it belongs to, and a count. dimValue is typed Object and must itself be serializable for the row
 * to serialize.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;

/**
 * 检测结果-检测维度结果行
 */
public class PbdMonitorResultDimValueEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 检测维度值
     */
    private Object dimValue;

    /**
     * 检测结果id
     */
    private Long checkResultId;

    /**
     * 数量
     */
    private int count;



    public Object getDimValue() {
        return dimValue;
    }

    public void setDimValue(Object dimValue) {
        this.dimValue = dimValue;
    }


    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    /**
     * Primitive int, so a row that was never counted reads 0.
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
