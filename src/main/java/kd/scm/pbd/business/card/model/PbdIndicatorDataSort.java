/*
 * Pairs an indicator id with a platform SortType so a sort on one indicator's data can be passed
 * around and serialized.
 */
package kd.scm.pbd.business.card.model;

import java.io.Serializable;

import kd.bos.entity.filter.SortType;

public class PbdIndicatorDataSort implements Serializable {
    private static final long serialVersionUID = 1L;
    private long indicatorId;
    private SortType sort;

    public long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public SortType getSort() {
        return sort;
    }

    public void setSort(SortType sort) {
        this.sort = sort;
    }

    /**
     * Leaves indicatorId at 0 and sort null until the setters run; the second constructor sets
     * both at once.
     */
    public PbdIndicatorDataSort() {
    }

    public PbdIndicatorDataSort(long indicatorId, SortType sort) {
        this.indicatorId = indicatorId;
        this.sort = sort;
    }
}
