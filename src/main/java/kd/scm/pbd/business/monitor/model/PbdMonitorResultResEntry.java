/*
 * Relation row of a monitor result: a check result id, a count of related results and the ids of
 * related check items. count is stored separately from relateCheckItemIds, and nothing keeps it
 * equal to the list size. The list is null until set.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;
import java.util.List;

/**
 * 检测结果-检测结果关联关系结果
 */
public class PbdMonitorResultResEntry implements Serializable {
    private static final long serialVersionUID = 1L;


    /**
     * 检测结果id
     */
    private Long checkResultId;

    /**
     * 关联检测结果数量
     */
    private int count;

    /**
     * 关联检测项目id
     */
    private List<Long> relateCheckItemIds;


    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Returns the stored list reference, which is null until set, so callers check it before
     * iterating.
     */
    public List<Long> getRelateCheckItemIds() {
        return relateCheckItemIds;
    }

    public void setRelateCheckItemIds(List<Long> relateCheckItemIds) {
        this.relateCheckItemIds = relateCheckItemIds;
    }
}
