/*
 * Serializable record of one assessment-standard row: the risk-level result it yields, the
 * business object and JSON filter that select matching documents, a readable filter description,
 * the standard score and weight, the indicator it belongs to, and flags for scoring, score editing
 * and veto.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 评估标准（分项评估标准）实体信息
 */
public class PbdSubScoreStandardEntry implements Serializable {
	private static final long serialVersionUID = 1324234324L;
	private String resultName; // 风险等级结果名称
	private Long resultId; // 风险等级结果id
	private String bizObject;  // 结果对象
	/**
	 * The filter is held as serialized JSON text, and filterConditionDesc is kept beside it as its
	 * readable form; neither is derived from the other here.
	 */
	private String filterConditionJson; // 单据过滤值对象序列化的json值
	private String filterConditionDesc; // 过滤条件描述
	private BigDecimal itemscore; // 标准评估分值
	/**
	 * weight and itemscore have no default and stay null until set, so arithmetic on them needs a
	 * null check.
	 */
	private BigDecimal weight; // 权重
	private String indicatorName; // 指标名称
	private String indicatorNumber; // 指标编码
	/**
	 * isscore and caneditscore start false as Java boolean defaults, and their getters follow the
	 * is-plus-field pattern, which gives isIsscore.
	 */
	private boolean isscore; // 是否计分
	private boolean caneditscore; // 是否可以编辑风险等级得分
	private boolean veto = false; // 是否一票否决
	/**
	 * The default is the SCORE_ZERO string code, not the enum itself; PbdVetoStrategyEnum.fromVal
	 * turns it back into the enum, and any unmatched string also maps to SCORE_ZERO.
	 */
	private String  vetoStrategy = PbdVetoStrategyEnum.SCORE_ZERO.getVal(); // 一票否决策略

	public boolean isIsscore() {
		return isscore;
	}

	public void setIsscore(boolean isscore) {
		this.isscore = isscore;
	}

	public boolean isCaneditscore() {
		return caneditscore;
	}

	public void setCaneditscore(boolean caneditscore) {
		this.caneditscore = caneditscore;
	}

	public boolean isVeto() {
		return veto;
	}

	public void setVeto(boolean veto) {
		this.veto = veto;
	}

	public String getVetoStrategy() {
		return vetoStrategy;
	}

	public void setVetoStrategy(String vetoStrategy) {
		this.vetoStrategy = vetoStrategy;
	}

	public String getIndicatorName() {
		return indicatorName;
	}

	public void setIndicatorName(String indicatorName) {
		this.indicatorName = indicatorName;
	}

	public String getIndicatorNumber() {
		return indicatorNumber;
	}

	public void setIndicatorNumber(String indicatorNumber) {
		this.indicatorNumber = indicatorNumber;
	}

	public BigDecimal getWeight() {
		return weight;
	}

	public void setWeight(BigDecimal weight) {
		this.weight = weight;
	}

	public String getResultName() {
		return resultName;
	}

	public void setResultName(String resultName) {
		this.resultName = resultName;
	}

	public Long getResultId() {
		return resultId;
	}

	public void setResultId(Long resultId) {
		this.resultId = resultId;
	}

	public String getBizObject() {
		return bizObject;
	}

	public void setBizObject(String bizObject) {
		this.bizObject = bizObject;
	}

	public String getFilterConditionJson() {
		return filterConditionJson;
	}

	public void setFilterConditionJson(String filterConditionJson) {
		this.filterConditionJson = filterConditionJson;
	}

	public String getFilterConditionDesc() {
		return filterConditionDesc;
	}

	public void setFilterConditionDesc(String filterConditionDesc) {
		this.filterConditionDesc = filterConditionDesc;
	}

	public BigDecimal getItemscore() {
		return itemscore;
	}

	public void setItemscore(BigDecimal itemscore) {
		this.itemscore = itemscore;
	}

}
