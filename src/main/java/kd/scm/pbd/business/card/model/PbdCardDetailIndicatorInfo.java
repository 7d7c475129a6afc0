/*
 * Holds an indicator's name together with the name and colour of the level it reached. The only
 * constructor takes all three values at once, and setters allow them to be changed afterwards.
 */
package kd.scm.pbd.business.card.model;

import java.io.Serializable;

/**
 * @Description 看板指标维度实体
 */
public class PbdCardDetailIndicatorInfo implements Serializable {

    // 指标名称
    private String indicatorName;
    // 指标达成等级名称
    private String indicatorLevelName;
    // 指标达成等级颜色
    private String indicatorLevelColor;


    public PbdCardDetailIndicatorInfo(String indicatorName, String indicatorLevelName, String indicatorLevelColor) {
        this.indicatorName = indicatorName;
        this.indicatorLevelName = indicatorLevelName;
        this.indicatorLevelColor = indicatorLevelColor;
    }

    public String getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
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
}
