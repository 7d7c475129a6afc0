/*
 * Counters and messages collected during one ES sync run and returned by the sync methods of
 * EsConfigService.
 */
package kd.scm.pbd.domain.model.esconfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * ES数据同步结果：文档总数、成功数与失败信息
 */
public class EsSyncResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private int total;

    private int successCount;

    /**
     * Final and never null; messages are only appended to it.
     */
    private final List<String> errorInfos = new ArrayList<>();

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccessCount() {
        return successCount;
    }

    /**
     * Adds to the count rather than replacing it: batches of 100 and then 40 give 140.
     */
    public void addSuccess(int count) {
        this.successCount += count;
    }

    public List<String> getErrorInfos() {
        return errorInfos;
    }

    public void addErrorInfo(String errorInfo) {
        this.errorInfos.add(errorInfo);
    }
}
