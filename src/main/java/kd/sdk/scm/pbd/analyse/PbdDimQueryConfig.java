/*
 * Holds one indicator id together with the list of that indicator's fields that a query condition
 * filters. PbdQueryConfig keeps a list of these, and each PbdQueryConfigItem in the list names one
 * field.
 */
package kd.sdk.scm.pbd.analyse;

import java.io.Serializable;
import java.util.List;

/**
 * 指标维度查询配置：一个指标及其被过滤的字段
 */
public class PbdDimQueryConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is a primitive long, so an unset id reads as 0 rather than null.
     */
    private long indicatorId;

    /**
     * Null until set.
     */
    private List<PbdQueryConfigItem> pbdQueryConfigItems;

    public long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public List<PbdQueryConfigItem> getPbdQueryConfigItems() {
        return pbdQueryConfigItems;
    }

    public void setPbdQueryConfigItems(List<PbdQueryConfigItem> pbdQueryConfigItems) {
        this.pbdQueryConfigItems = pbdQueryConfigItems;
    }
}
