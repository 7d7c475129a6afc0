/*
 * Summarises running one check item against a single monitored dimension value. It carries the
 * list of entry results together with totals derived from it: the score, the abnormal indicator
 * count and the risk level name. Those totals are plain fields set by the caller and are never
 * recomputed here from the list, so they must be updated whenever the list changes. Defaults of
 * zero weight, zero score, an empty risk level name and a zero count make an unpopulated result
 * read as scoring zero with no risk level.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 单个监控维度值检查项执行汇总结果
 */
@ApiModel
public class PbdCheckItemResult implements Serializable {

    private static final long serialVersionUID = 465432463246L;

    @ApiParam(value = "监控维度值（原始值，可为 Long/String 等）", example = "100001")
    private Object dimValue;

    @ApiParam(value = "监控维度值名称", example = "某某供应商")
    private String dimValueName;

    @ApiParam(value = "检查项id", example = "2268895033644259328")
    private Long checkItemId;

    /**
     * Defaults to BigDecimal.ZERO, so an unset result adds nothing to a weighted sum;
     * setWeight(null) still replaces it with null.
     */
    @ApiParam(value = "检查项权重（取自监控方案检查项配置分录）", example = "1")
    private BigDecimal weight = BigDecimal.ZERO;

    /**
     * Null until set; the setter stores the caller's list reference, so later changes to that list
     * show up here.
     */
    @ApiParam(value = "分录结果列表（每条分录对应一次检查规则命中）")
    private List<PbdCheckItemEntryResult> checkItemEntryResultList;

    /**
     * Worked example: entries with itemScore 50 and 30 give 80, which matches the example value.
     */
    @ApiParam(value = "检查项汇总得分（各分录 itemScore 之和）", example = "80")
    private BigDecimal score = BigDecimal.ZERO;

    /**
     * Empty string rather than null when no level matched, so callers can test isEmpty without a
     * null check.
     */
    @ApiParam(value = "风险等级名称（依据汇总得分与风险等级得分方案解析得到，未命中时为空串）", example = "中风险")
    private String riskLevelName = "";

    /**
     * Worked example: two entries with one abnormal indicator each give 2.
     */
    @ApiParam(value = "异常指标总数（各分录 abnormalIndicatorCount 之和）", example = "2")
    private int abnormalCount = 0;

    public @ApiParam(value = "监控维度值（原始值，可为 Long/String 等）", example = "100001") Object getDimValue() {
        return dimValue;
    }

    public void setDimValue(@ApiParam(value = "监控维度值（原始值，可为 Long/String 等）", example = "100001") Object dimValue) {
        this.dimValue = dimValue;
    }

    public @ApiParam(value = "监控维度值名称", example = "某某供应商") String getDimValueName() {
        return dimValueName;
    }

    public void setDimValueName(@ApiParam(value = "监控维度值名称", example = "某某供应商") String dimValueName) {
        this.dimValueName = dimValueName;
    }

    public @ApiParam(value = "检查项id", example = "2268895033644259328") Long getCheckItemId() {
        return checkItemId;
    }

    public void setCheckItemId(@ApiParam(value = "检查项id", example = "2268895033644259328") Long checkItemId) {
        this.checkItemId = checkItemId;
    }

    public @ApiParam(value = "检查项权重（取自监控方案检查项配置分录）", example = "1") BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(@ApiParam(value = "检查项权重（取自监控方案检查项配置分录）", example = "1") BigDecimal weight) {
        this.weight = weight;
    }

    public @ApiParam(value = "分录结果列表（每条分录对应一次检查规则命中）") List<PbdCheckItemEntryResult> getCheckItemEntryResultList() {
        return checkItemEntryResultList;
    }

    public void setCheckItemEntryResultList(@ApiParam(value = "分录结果列表（每条分录对应一次检查规则命中）") List<PbdCheckItemEntryResult> checkItemEntryResultList) {
        this.checkItemEntryResultList = checkItemEntryResultList;
    }

    public @ApiParam(value = "检查项汇总得分（各分录 itemScore 之和）", example = "80") BigDecimal getScore() {
        return score;
    }

    public void setScore(@ApiParam(value = "检查项汇总得分（各分录 itemScore 之和）", example = "80") BigDecimal score) {
        this.score = score;
    }

    public @ApiParam(value = "风险等级名称（依据汇总得分与风险等级得分方案解析得到，未命中时为空串）", example = "中风险") String getRiskLevelName() {
        return riskLevelName;
    }

    public void setRiskLevelName(@ApiParam(value = "风险等级名称（依据汇总得分与风险等级得分方案解析得到，未命中时为空串）", example = "中风险") String riskLevelName) {
        this.riskLevelName = riskLevelName;
    }

    public @ApiParam(value = "异常指标总数（各分录 abnormalIndicatorCount 之和）", example = "2") int getAbnormalCount() {
        return abnormalCount;
    }

    public void setAbnormalCount(@ApiParam(value = "异常指标总数（各分录 abnormalIndicatorCount 之和）", example = "2") int abnormalCount) {
        this.abnormalCount = abnormalCount;
    }
}
