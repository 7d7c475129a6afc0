/*
 * Carries one check item's monitoring outcome to the front end as a mutable, serializable bean. It
 * holds the run, dimension and check item identity, the hit result plus every candidate result,
 * and manual confirmation data. It also holds the filter condition, score and weight, the
 * assessment method and per-indicator detail rows. There is no logic: each field is filled and
 * read through its accessor pair, and the list fields start empty so callers can append without a
 * null check.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 监控方案检查项展示模型，用于前端结果行呈现。
 */
public class PbdCheckItemDisplayInfo implements Serializable {

    /**
     * Fixed serialization version; changing it makes instances serialized under the old value fail
     * to deserialize.
     */
    private static final long serialVersionUID = 889785434L;
    /** 监控结果ID（监控方案运行生成的结果记录） */
    private Long monitorResultId;
    /** 会话ID（一次监控运行的唯一标识） */
    private String sessionId;
    /** 监控维度ID（如关联的供应商、客户等维度） */
    private Long dimId;
    /** 监控维度值ID（具体的维度值，如某供应商） */
    private Object dimValueId;
    /** 检查项ID（检查项的唯一标识） */
    private Long checkItemId;
    /** 检查项名称（检查项的显示名称） */
    private String checkItemName;
    /** 检查项类型（检查项的类别，如指标、规则等） */
    private String checkItemType;
    /** 检查项页面表单ID */
    private String checkFormId;
    /** 指标卡组件ID列表（关联的指标卡组件ID，支持多个） */
    private List<Long> cardCompIds = new ArrayList<>();
    /** 检查项命中的结果展示信息（当前检查项的结果） */
    private PbdCheckResultDisplayInfo resultDisplayInfo;
    /** 确认原因（人工确认时的说明，如误报原因） */
    private String confirmReason;
    /** 确认人ID（执行确认的用户ID） */
    private long confirmUserId;
    /** 确认时间（执行确认的时间） */
    private Date confirmTime;
    /** 检查结果过滤条件的名称（人类可读描述） */
    private String filterConditionDesc;
    /** 检查结果过滤条件的描述，用于筛选符合条件的检查结果（JSON格式） */
    private String filterConditionJson;
    /**所有检查结果**/
    private List<PbdCheckResultDisplayInfo> resultComboList = new ArrayList<>();
    /**
     * 检查项结果的原因
     */
    private String reason;
    /**
     * 检查项的告警提示文本
     */
    private String tips;
    /**
     * 检查项得分
     */
    private BigDecimal itemScore;

    /**
     * Weight and item score are plain BigDecimal values with no range check here; both stay null
     * until set.
     */
    private BigDecimal checkItemWeight;

    /**
     * 检查项详细结果信息列表，用于前端展示检查项的详细执行结果
     */
    private List<PbdCheckResultDetailDisplayInfo> checkResultDetailDisplayInfoList = new ArrayList<>();

    /**
     * 本方案评估方法，用于前端展示评估方法
     */
    private String assessmentMethodVal;
    /**
     * 本方案评估方法名称，用于前端展示评估方法名称
     */
    private String assessmentMethodName;
    /**
     * 本构成分数记录关联维度值名称，用于前端展示维度值名称
     */
    private String dimValueName;

    /**
     * 子评分标准信息，用于前端展示
     */
    private Map<Long,List<PbdSubScoreStandardEntry>> subScoreStandardMap;

    /**
     * 异常指标数
     */
    private int abnormalCount;

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    /**
     * The method code and its name are stored separately and neither setter updates the other, so
     * callers must set both together.
     */
    public String getAssessmentMethodVal() {
        return assessmentMethodVal;
    }

    public void setAssessmentMethodVal(String assessmentMethodVal) {
        this.assessmentMethodVal = assessmentMethodVal;
    }

    public String getAssessmentMethodName() {
        return assessmentMethodName;
    }

    public void setAssessmentMethodName(String assessmentMethodName) {
        this.assessmentMethodName = assessmentMethodName;
    }

    public String getDimValueName() {
        return dimValueName;
    }

    public void setDimValueName(String dimValueName) {
        this.dimValueName = dimValueName;
    }

    /**
     * Unlike the list fields this map is not initialized, so it is null until the setter runs and
     * readers must check for that.
     */
    public Map<Long, List<PbdSubScoreStandardEntry>> getSubScoreStandardMap() {
        return subScoreStandardMap;
    }

    public void setSubScoreStandardMap(Map<Long, List<PbdSubScoreStandardEntry>> subScoreStandardMap) {
        this.subScoreStandardMap = subScoreStandardMap;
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

    public String getCheckFormId() {
        return checkFormId;
    }

    public void setCheckFormId(String checkFormId) {
        this.checkFormId = checkFormId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getCheckItemType() {
        return checkItemType;
    }

    public void setCheckItemType(String checkItemType) {
        this.checkItemType = checkItemType;
    }

    /**
     * Typed as Object, so callers must know the dimension's id type and cast; for serialization to
     * succeed the stored value must itself be serializable.
     */
    public Object getDimValueId() {
        return dimValueId;
    }

    public void setDimValueId(Object dimValueId) {
        this.dimValueId = dimValueId;
    }

    public Long getMonitorResultId() {
        return monitorResultId;
    }

    public void setMonitorResultId(Long monitorResultId) {
        this.monitorResultId = monitorResultId;
    }

    /**
     * Primitive long, so an unconfirmed item reports 0 rather than null, while confirmTime and
     * confirmReason stay null.
     */
    public long getConfirmUserId() {
        return confirmUserId;
    }

    public void setConfirmUserId(long confirmUserId) {
        this.confirmUserId = confirmUserId;
    }

    public String getConfirmReason() {
        return confirmReason;
    }

    public void setConfirmReason(String confirmReason) {
        this.confirmReason = confirmReason;
    }

    public Date getConfirmTime() {
        return confirmTime;
    }

    public void setConfirmTime(Date confirmTime) {
        this.confirmTime = confirmTime;
    }

    /**
     * Returns the live list, not a copy: adding to it changes this object.
     */
    public List<Long> getCardCompIds() {
        return cardCompIds;
    }

    /**
     * Stores the given reference as is; passing null makes later appends through the getter fail
     * with NullPointerException.
     */
    public void setCardCompIds(List<Long> cardCompIds) {
        this.cardCompIds = cardCompIds;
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

    /**
     * Holds all results for the item, while resultDisplayInfo holds the single hit result; the two
     * are set independently and nothing here keeps the hit result inside this list.
     */
    public List<PbdCheckResultDisplayInfo> getResultComboList() {
        return resultComboList;
    }

    public void setResultComboList(List<PbdCheckResultDisplayInfo> resultComboList) {
        this.resultComboList = resultComboList;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    /**
     * Null until set; the combo list may still hold entries while this is null.
     */
    public PbdCheckResultDisplayInfo getResultDisplayInfo() {
        return resultDisplayInfo;
    }

    public void setResultDisplayInfo(PbdCheckResultDisplayInfo resultDisplayInfo) {
        this.resultDisplayInfo = resultDisplayInfo;
    }

    /**
     * The readable description and the raw JSON condition are stored separately, with no parsing
     * or check that they agree.
     */
    public String getFilterConditionDesc() {
        return filterConditionDesc;
    }

    public void setFilterConditionDesc(String filterConditionDesc) {
        this.filterConditionDesc = filterConditionDesc;
    }

    public String getFilterConditionJson() {
        return filterConditionJson;
    }

    public void setFilterConditionJson(String filterConditionJson) {
        this.filterConditionJson = filterConditionJson;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Like the other list getters this exposes the internal list, so appended detail rows are seen
     * by every holder of this object.
     */
    public List<PbdCheckResultDetailDisplayInfo> getCheckResultDetailDisplayInfoList() {
        return checkResultDetailDisplayInfoList;
    }

    public void setCheckResultDetailDisplayInfoList(List<PbdCheckResultDetailDisplayInfo> checkResultDetailDisplayInfoList) {
        this.checkResultDetailDisplayInfoList = checkResultDetailDisplayInfoList;
    }

    /**
     * Primitive int defaulting to 0 when no count has been set.
     */
    public int getAbnormalCount() {
        return abnormalCount;
    }

    public void setAbnormalCount(int abnormalCount) {
        this.abnormalCount = abnormalCount;
    }
}
