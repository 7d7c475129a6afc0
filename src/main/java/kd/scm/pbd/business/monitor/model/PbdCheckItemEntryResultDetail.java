/*
 * Holds the per-indicator detail of one check item entry's evaluation: the raw indicator result,
 * the score and level it resolved to, its weight within the entry, flags for abnormal and veto
 * handling, and the condition kept both as readable text and as JSON. It is a serializable bean
 * with open API model annotations. Each @ApiParam description and example appears on the field, on
 * the getter and on the setter parameter, so a wording change has to be made in all three places.
 * Nothing is computed here, and every getter returns its field exactly as it was set.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.scm.pbd.business.indicator.model.PbdIndicatorResult;

/**
 * 指标维度计算详情
 */
@ApiModel
public class PbdCheckItemEntryResultDetail implements Serializable {

    /**
     * Fixed serialization version; changing it makes instances serialized under the old value fail
     * to deserialize.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Nested computation result stored by reference, null until setIndicatorResult is called.
     */
    @ApiParam(value = "指标计算结果（包含指标原始值、阈值比对等明细）")
    private PbdIndicatorResult indicatorResult;

    /**
     * No default, so the score stays null until set, and code that sums scores across details must
     * handle null.
     */
    @ApiParam(value = "指标得分（依据指标等级得分方案解析得到）", example = "20")
    private BigDecimal indicatorScore;

    @ApiParam(value = "指标等级名称", example = "高风险")
    private String indicatorLevelName;

    /**
     * With the example weight 0.5 the indicator counts for half of its entry; nothing here keeps
     * weights in range or makes them add up to one.
     */
    @ApiParam(value = "指标权重（在检查项分录内占比）", example = "0.5")
    private BigDecimal indicatorWeight;

    /**
     * Primitive booleans default to false, so a detail that was never populated reads as neither
     * abnormal nor a veto.
     */
    @ApiParam(value = "是否异常指标", example = "true")
    private boolean abnormalIndicator;

    @ApiParam(value = "是否否决项", example = "false")
    private boolean veto;

    /**
     * Free string rather than an enum, for example SCHEME_FAIL; nothing here ties it to veto being
     * true.
     */
    @ApiParam(value = "否决执行策略", example = "SCHEME_FAIL")
    private String vetoStrategy;

    /**
     * Boxed Long, null until a level id is assigned.
     */
    @ApiParam(value = "指标等级id", example = "2268895033644259328")
    private Long indicatorLevelId;

    @ApiParam(value = "指标条件描述（人类可读）")
    private String indicatorConditionDesc;

    /**
     * Kept as an unparsed string; nothing checks that it agrees with indicatorConditionDesc.
     */
    @ApiParam(value = "指标条件JSON（原始条件序列化串）")
    private String indicatorConditionJson;

    public @ApiParam(value = "是否异常指标", example = "true") boolean isAbnormalIndicator() {
        return abnormalIndicator;
    }

    public void setAbnormalIndicator(@ApiParam(value = "是否异常指标", example = "true") boolean abnormalIndicator) {
        this.abnormalIndicator = abnormalIndicator;
    }

    public @ApiParam(value = "指标权重（在检查项分录内占比）", example = "0.5") BigDecimal getIndicatorWeight() {
        return indicatorWeight;
    }

    public void setIndicatorWeight(@ApiParam(value = "指标权重（在检查项分录内占比）", example = "0.5") BigDecimal indicatorWeight) {
        this.indicatorWeight = indicatorWeight;
    }

    public @ApiParam(value = "指标条件描述（人类可读）") String getIndicatorConditionDesc() {
        return indicatorConditionDesc;
    }

    public void setIndicatorConditionDesc(@ApiParam(value = "指标条件描述（人类可读）") String indicatorConditionDesc) {
        this.indicatorConditionDesc = indicatorConditionDesc;
    }

    public @ApiParam(value = "指标条件JSON（原始条件序列化串）") String getIndicatorConditionJson() {
        return indicatorConditionJson;
    }

    public void setIndicatorConditionJson(@ApiParam(value = "指标条件JSON（原始条件序列化串）") String indicatorConditionJson) {
        this.indicatorConditionJson = indicatorConditionJson;
    }

    public @ApiParam(value = "指标得分（依据指标等级得分方案解析得到）", example = "20") BigDecimal getIndicatorScore() {
        return indicatorScore;
    }

    public void setIndicatorScore(@ApiParam(value = "指标得分（依据指标等级得分方案解析得到）", example = "20") BigDecimal indicatorScore) {
        this.indicatorScore = indicatorScore;
    }

    public @ApiParam(value = "指标等级名称", example = "高风险") String getIndicatorLevelName() {
        return indicatorLevelName;
    }

    public void setIndicatorLevelName(@ApiParam(value = "指标等级名称", example = "高风险") String indicatorLevelName) {
        this.indicatorLevelName = indicatorLevelName;
    }

    public @ApiParam(value = "指标等级id", example = "2268895033644259328") Long getIndicatorLevelId() {
        return indicatorLevelId;
    }

    public void setIndicatorLevelId(@ApiParam(value = "指标等级id", example = "2268895033644259328") Long indicatorLevelId) {
        this.indicatorLevelId = indicatorLevelId;
    }

    public @ApiParam(value = "指标计算结果（包含指标原始值、阈值比对等明细）") PbdIndicatorResult getIndicatorResult() {
        return indicatorResult;
    }

    public void setIndicatorResult(@ApiParam(value = "指标计算结果（包含指标原始值、阈值比对等明细）") PbdIndicatorResult indicatorResult) {
        this.indicatorResult = indicatorResult;
    }

    public @ApiParam(value = "是否否决项", example = "false") boolean isVeto() {
        return veto;
    }

    public void setVeto(@ApiParam(value = "是否否决项", example = "false") boolean veto) {
        this.veto = veto;
    }

    public @ApiParam(value = "否决执行策略", example = "SCHEME_FAIL") String getVetoStrategy() {
        return vetoStrategy;
    }

    public void setVetoStrategy(@ApiParam(value = "否决执行策略", example = "SCHEME_FAIL") String vetoStrategy) {
        this.vetoStrategy = vetoStrategy;
    }
}
