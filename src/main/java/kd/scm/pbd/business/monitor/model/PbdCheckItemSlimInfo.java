/*
 * Compact, serializable display view of one check item. It holds the item's name, score, weight
 * and abnormal count, a result summary, sub-score standards keyed by Long, and a list of slim
 * per-indicator entries. There are only plain accessors; the indicator list starts empty while
 * every other reference starts as null.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PbdCheckItemSlimInfo implements Serializable {

    private static final long serialVersionUID = 889785435l;

    private String checkItemName;

    /**
     * itemScore and checkItemWeight are boxed BigDecimals and stay null until set.
     */
    private BigDecimal itemScore;

    private BigDecimal checkItemWeight;

    /**
     * Primitive, so it defaults to 0 when never set.
     */
    private int abnormalCount;

    private PbdResultSlimInfo resultDisplayInfo;

    /**
     * Maps each Long key to its list of sub-score entries; null until set, unlike the indicator
     * list below.
     */
    private Map<Long, List<PbdSubScoreSlimEntry>> subScoreStandardMap;

    /**
     * Starts as an empty list so callers can add to it directly; the setter replaces it with the
     * given list, which may be null.
     */
    private List<PbdIndicatorSlimInfo> checkResultDetailDisplayInfoList = new ArrayList<>();

    public String getCheckItemName() {
        return checkItemName;
    }

    public void setCheckItemName(String checkItemName) {
        this.checkItemName = checkItemName;
    }

    public BigDecimal getItemScore() {
        return itemScore;
    }

    public void setItemScore(BigDecimal itemScore) {
        this.itemScore = itemScore;
    }

    public BigDecimal getCheckItemWeight() {
        return checkItemWeight;
    }

    public void setCheckItemWeight(BigDecimal checkItemWeight) {
        this.checkItemWeight = checkItemWeight;
    }

    public int getAbnormalCount() {
        return abnormalCount;
    }

    public void setAbnormalCount(int abnormalCount) {
        this.abnormalCount = abnormalCount;
    }

    public PbdResultSlimInfo getResultDisplayInfo() {
        return resultDisplayInfo;
    }

    public void setResultDisplayInfo(PbdResultSlimInfo resultDisplayInfo) {
        this.resultDisplayInfo = resultDisplayInfo;
    }

    public Map<Long, List<PbdSubScoreSlimEntry>> getSubScoreStandardMap() {
        return subScoreStandardMap;
    }

    public void setSubScoreStandardMap(Map<Long, List<PbdSubScoreSlimEntry>> subScoreStandardMap) {
        this.subScoreStandardMap = subScoreStandardMap;
    }

    public List<PbdIndicatorSlimInfo> getCheckResultDetailDisplayInfoList() {
        return checkResultDetailDisplayInfoList;
    }

    public void setCheckResultDetailDisplayInfoList(List<PbdIndicatorSlimInfo> checkResultDetailDisplayInfoList) {
        this.checkResultDetailDisplayInfoList = checkResultDetailDisplayInfoList;
    }
}
