/*
 * Carries one check item's risk outcome within a monitoring dimension for OpenAPI responses. It
 * records which dimension value the item belongs to, the item's level, score and percentage
 * weight, how many of its indicators were abnormal, and the indicator details. It is a plain
 * serializable bean with no logic, and QuerySupplierRiskResponse holds a list of these.
 */
package kd.scm.pbd.business.riskagent.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class MonitorDimCheckItemInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * dimName names the dimension, while dimValueId and dimValue identify the particular value
     * that was checked; both are kept as strings.
     */
    @ApiParam("监控维度名称")
    private String dimName;

    @ApiParam("监控维度值ID")
    private String dimValueId;

    @ApiParam("监控维度值")
    private String dimValue;

    @ApiParam("检查项ID")
    private Long checkItemId;

    @ApiParam("检查项名称")
    private String checkItemName;

    /**
     * The level is held both as an id and as its display name, and a producer has to keep the two
     * consistent.
     */
    @ApiParam("检查项等级ID")
    private Long checkItemLevelId;

    @ApiParam("检查项等级名称")
    private String checkItemLevel;

    @ApiParam("检查项得分")
    private BigDecimal checkItemScore;

    /**
     * Weight is a percentage, so 25 means a quarter, not 0.25.
     */
    @ApiParam("检查项权重(%)")
    private BigDecimal checkItemWeight;

    /**
     * abnormalCount is stored on its own and is not computed from indicators, so setting one does
     * not update the other.
     */
    @ApiParam("异常指标数量")
    private Integer abnormalCount;

    /**
     * Starts as an empty list, so getIndicators returns null only after setIndicators is given
     * null. The setter keeps the caller's list rather than copying it.
     */
    @ApiParam("指标明细列表")
    private List<MonitorIndicatorInfo> indicators = new ArrayList<>();

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getDimValueId() {
        return dimValueId;
    }

    public void setDimValueId(String dimValueId) {
        this.dimValueId = dimValueId;
    }

    public String getDimValue() {
        return dimValue;
    }

    public void setDimValue(String dimValue) {
        this.dimValue = dimValue;
    }

    public Long getCheckItemId() {
        return checkItemId;
    }

    public void setCheckItemId(Long checkItemId) {
        this.checkItemId = checkItemId;
    }

    public String getCheckItemName() {
        return checkItemName;
    }

    public void setCheckItemName(String checkItemName) {
        this.checkItemName = checkItemName;
    }

    public Long getCheckItemLevelId() {
        return checkItemLevelId;
    }

    public void setCheckItemLevelId(Long checkItemLevelId) {
        this.checkItemLevelId = checkItemLevelId;
    }

    public String getCheckItemLevel() {
        return checkItemLevel;
    }

    public void setCheckItemLevel(String checkItemLevel) {
        this.checkItemLevel = checkItemLevel;
    }

    public BigDecimal getCheckItemScore() {
        return checkItemScore;
    }

    public void setCheckItemScore(BigDecimal checkItemScore) {
        this.checkItemScore = checkItemScore;
    }

    public BigDecimal getCheckItemWeight() {
        return checkItemWeight;
    }

    public void setCheckItemWeight(BigDecimal checkItemWeight) {
        this.checkItemWeight = checkItemWeight;
    }

    public Integer getAbnormalCount() {
        return abnormalCount;
    }

    public void setAbnormalCount(Integer abnormalCount) {
        this.abnormalCount = abnormalCount;
    }

    public List<MonitorIndicatorInfo> getIndicators() {
        return indicators;
    }

    public void setIndicators(List<MonitorIndicatorInfo> indicators) {
        this.indicators = indicators;
    }
}
