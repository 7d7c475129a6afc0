/*
 * Describes one check item's evaluation outcome as an API parameter model. It records whether the
 * rule hit, the result grade id and name, and the dimension value it applies to. It also holds the
 * value expression, per-indicator detail rows, filter condition and abnormal indicator count, plus
 * computed and confirmed score, confirmed grade and weight. Two id constants mark the not-hit and
 * scheme-failure grades, and getNotHitResultName looks up the not-hit grade's display name. Each
 * property repeats its @ApiParam text on field, getter and setter parameter.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.business.indicator.model.PbdDimValue;

/**
 * 监控方案 检查项命中信息（用于接口参数模型）
 *
 * 说明：
 * 1. 当规则判定为“命中”时，resultName 为监控结果等级名称，resultId 为命中的结果等级ID；
 * 2. 当规则未命中时，resultName 为 “未检出”，resultId 为 NOT_HIT_RESULT_ID；
 * 3. dimValue 用于记录该比对流程针对的监控维度值（如某供应商），部分场景可能为空；
 *
 */
@ApiModel
public class PbdCheckItemEntryResult implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 从缓存读取未命中结果等级的名称，读取不到时返回空串
     * @return 未命中结果等级名称
     */
    public static String getNotHitResultName() {
        // Loads the bd_evagrade record whose id is NOT_HIT_RESULT_ID through the cached
        // single-record loader; a null record yields an empty string instead of a null name.
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(NOT_HIT_RESULT_ID, "bd_evagrade");
        return obj != null ? obj.getString("name") : "";
    }

    /**
     * 未命中的结果id作为常量定义
     */
    public static final Long NOT_HIT_RESULT_ID = 2268895033644259328L;

    /** 方案评估失败，命中结果Id*/
    public static final Long SCHEME_FAIL_RESULT_ID = 2352404993576944640L;
    /**
     * 结果等级名称（命中的风险等级名，未命中时可能为“未检出”）
     */
    @ApiParam(value = "结果等级名称（命中的风险等级名，未命中时可能为'未检出'）", example = "高风险")
    private String resultName;
    /**
     * 结果等级ID（命中的风险等级ID，未命中时为 NOT_HIT_RESULT_ID）
     */
    @ApiParam(value = "结果等级id（命中的风险等级ID，未命中时为 NOT_HIT_RESULT_ID）", example = "2268895033644259328")
    private Long resultId = 0L;
    /**
     * 结果类型（如风险 risk）
     */
    @ApiParam(value = "结果类型", example = "risk")
    private String resultType;
    /**
     * 规则判定结果（true=命中，false=未命中）
     */
    @ApiParam(value = "规则是否命中", example = "true")
    private boolean result;
    /**
     * 监控维度值对象，包含所选监控维度以及具体取值（如组织、供应商等对象）
     */
    @ApiParam("监控维度值对象（包含 dim 与 value）")
    private PbdDimValue dimValue;

    /**
     * Readable dimension value name kept beside the dimValue object; the two are set
     * independently.
     */
    @ApiParam(value = "监控维度值名称", example = "某某供应商")
    private String dimValueName;

    /**
     * 命中的值表达式，用于说明规则描述
     */
    @ApiParam("命中的值表达式/规则描述")
    private String valueExpr;

    /**
     * 本次判定关联的指标详细结果列表
     * 说明：当单个检查项结果内部包含多个“指标-结果”明细（如多条指标判定）时，
     * 将逐条填充到该列表。
     */
    @ApiParam("关联指标详细结果列表（每个元素对应一次指标命中/得分）")
    private List<PbdCheckItemEntryResultDetail> resultDetails = new ArrayList<>();


    @ApiParam(value = "过滤条件描述（人类可读）")
    private String filterConditionDesc;

    @ApiParam(value = "过滤条件JSON（原始过滤条件序列化串）")
    private String filterConditionJson;

    /**
     * Starts at 0 and changes only through the setter; nothing here counts the detail rows to
     * derive it.
     */
    @ApiParam(value = "异常指标数（本分录命中的异常指标总数）", example = "2")
    private int abnormalIndicatorcount = 0;

    @ApiParam(value = "异常指标数（本分录命中的异常指标总数）", example = "2")
    public int getAbnormalIndicatorcount() {
        return abnormalIndicatorcount;
    }

    public void setAbnormalIndicatorcount(@ApiParam(value = "异常指标数（本分录命中的异常指标总数）", example = "2") int abnormalIndicatorcount) {
        this.abnormalIndicatorcount = abnormalIndicatorcount;
    }
    /**
     * itemscore is the score derived from the hit grade and confirmscore the score after manual
     * confirmation; both are null until set, so readers must not assume either is present.
     */
    @ApiParam(value = "检查项得分（依据命中等级得分方案解析得到）", example = "80")
    private BigDecimal itemscore;

    @ApiParam(value = "检查项确认得分（人工确认后的实际得分）", example = "80")
    private BigDecimal confirmscore;

    @ApiParam(value = "检查项确认得分（人工确认后的实际得分）", example = "80")
    public BigDecimal getConfirmscore() {
        return confirmscore;
    }

    public void setConfirmscore(@ApiParam(value = "检查项确认得分（人工确认后的实际得分）", example = "80") BigDecimal confirmscore) {
        this.confirmscore = confirmscore;
    }
    /**
     * Null until a grade is confirmed, unlike resultId which defaults to 0L.
     */
    @ApiParam(value = "检查项确认等级结果ID（人工确认后的最终等级ID）", example = "2268895033644259328")
    private Long confirmresult;

    @ApiParam(value = "检查项确认等级结果ID（人工确认后的最终等级ID）", example = "2268895033644259328")
    public Long getConfirmresult() {
        return confirmresult;
    }

    public void setConfirmresult(@ApiParam(value = "检查项确认等级结果ID（人工确认后的最终等级ID）", example = "2268895033644259328") Long confirmresult) {
        this.confirmresult = confirmresult;
    }
    /**
     * Weight is stored as given, with no range or null check.
     */
    @ApiParam(value = "检查项权重（来自监控方案检查项分录）", example = "1")
    private BigDecimal checkitemweight;

    @ApiParam(value = "检查项权重（来自监控方案检查项分录）", example = "1")
    public BigDecimal getCheckitemweight() {
        return checkitemweight;
    }

    public void setCheckitemweight(@ApiParam(value = "检查项权重（来自监控方案检查项分录）", example = "1") BigDecimal checkitemweight) {
        this.checkitemweight = checkitemweight;
    }
    @ApiParam(value = "检查项得分（依据命中等级得分方案解析得到）", example = "80")
    public BigDecimal getItemscore() {
        return itemscore;
    }

    public void setItemscore(@ApiParam(value = "检查项得分（依据命中等级得分方案解析得到）", example = "80") BigDecimal itemscore) {
        this.itemscore = itemscore;
    }
    @ApiParam(value = "监控维度值名称", example = "某某供应商")
    public String getDimValueName() {
        return dimValueName;
    }

    public void setDimValueName(@ApiParam(value = "监控维度值名称", example = "某某供应商") String dimValueName) {
        this.dimValueName = dimValueName;
    }
    @ApiParam("过滤条件描述（人类可读）")
    public String getFilterConditionDesc() {
        return filterConditionDesc;
    }

    public void setFilterConditionDesc(@ApiParam("过滤条件描述（人类可读）") String filterConditionDesc) {
        this.filterConditionDesc = filterConditionDesc;
    }

    @ApiParam("过滤条件JSON（原始过滤条件序列化串）")
    public String getFilterConditionJson() {
        return filterConditionJson;
    }

    public void setFilterConditionJson(@ApiParam("过滤条件JSON（原始过滤条件序列化串）") String filterConditionJson) {
        this.filterConditionJson = filterConditionJson;
    }

    @ApiParam("命中的值表达式/规则描述")
    public String getValueExpr() {
        return valueExpr;
    }

    public void setValueExpr(@ApiParam("命中的值表达式/规则描述") String valueExpr) {
        this.valueExpr = valueExpr;
    }

    /**
     * Returns the live list, so appended details change this object; the setter replaces the
     * reference and may store null.
     */
    @ApiParam("关联指标详细结果列表（每个元素对应一次指标命中/得分）")
    public List<PbdCheckItemEntryResultDetail> getResultDetails() {
        return resultDetails;
    }

    public void setResultDetails(@ApiParam("关联指标详细结果列表（每个元素对应一次指标命中/得分）") List<PbdCheckItemEntryResultDetail> resultDetails) {
        this.resultDetails = resultDetails;
    }

    /**
     * May be null in some runs, as the class notes, so readers must check before use.
     */
    @ApiParam("监控维度值对象（包含 dim 与 value）")
    public PbdDimValue getDimValue() {
        return dimValue;
    }

    public void setDimValue(@ApiParam("监控维度值对象（包含 dim 与 value）") PbdDimValue dimValue) {
        this.dimValue = dimValue;
    }

    /**
     * An unset resultId reads as 0L, which matches neither NOT_HIT_RESULT_ID nor
     * SCHEME_FAIL_RESULT_ID, so a zero shows the setter was never called or was given 0.
     */
    @ApiParam(value = "结果等级id（命中的风险等级ID，未命中时为 NOT_HIT_RESULT_ID）", example = "2268895033644259328")
    public Long getResultId() {
        return resultId;
    }

    public void setResultId(@ApiParam(value = "结果等级id（命中的风险等级ID，未命中时为 NOT_HIT_RESULT_ID）", example = "2268895033644259328") Long resultId) {
        this.resultId = resultId;
    }

    /**
     * Holds the grade name as given; for a not-hit result callers can fill it from
     * getNotHitResultName, which may return an empty string.
     */
    @ApiParam(value = "结果等级名称（命中的风险等级名，未命中时可能为'未检出'）", example = "高风险")
    public String getResultName() {
        return resultName;
    }

    public void setResultName(@ApiParam(value = "结果等级名称（命中的风险等级名，未命中时可能为'未检出'）", example = "高风险") String resultName) {
        this.resultName = resultName;
    }

    @ApiParam(value = "结果类型", example = "risk")
    public String getResultType() {
        return resultType;
    }

    public void setResultType(@ApiParam(value = "结果类型", example = "risk") String resultType) {
        this.resultType = resultType;
    }

    /**
     * result and resultId are set separately; an unset result reads as false regardless of
     * resultId.
     */
    @ApiParam(value = "规则是否命中", example = "true")
    public boolean isResult() {
        return result;
    }

    public void setResult(@ApiParam(value = "规则是否命中", example = "true") boolean result) {
        this.result = result;
    }

}
