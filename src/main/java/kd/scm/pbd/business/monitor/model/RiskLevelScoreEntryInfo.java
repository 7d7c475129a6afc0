/*
 * Serializable description of one risk level in a scoring table: its id, name, code and color, the
 * value range from valuefrom to valueto, and a flag marking an abnormal result.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class RiskLevelScoreEntryInfo implements Serializable {
	private static final long serialVersionUID = 9084932890421L;
	private boolean abnormal = false;	// 是否为异常结果
	/**
	 * levelid starts null and abnormal starts false until their setters change them.
	 */
	private Long levelid = null;
	private String risklevelname;	// 风险等级名称
	private String risklevelnumber;	// 风险等级编码
	private String risklevelcolor;	// 风险等级颜色
	/**
	 * The range bounds are stored as given; nothing here orders them or marks either end as
	 * inclusive.
	 */
	private BigDecimal valuefrom;	// 取值范围起
	private BigDecimal valueto;	// 取值范围止

	public String getRisklevelname() {
		return risklevelname;
	}

	public void setRisklevelname(String risklevelname) {
		this.risklevelname = risklevelname;
	}

	public String getRisklevelnumber() {
		return risklevelnumber;
	}

	public void setRisklevelnumber(String risklevelnumber) {
		this.risklevelnumber = risklevelnumber;
	}

	public String getRisklevelcolor() {
		return risklevelcolor;
	}

	public void setRisklevelcolor(String risklevelcolor) {
		this.risklevelcolor = risklevelcolor;
	}

	public BigDecimal getValuefrom() {
		return valuefrom;
	}

	public void setValuefrom(BigDecimal valuefrom) {
		this.valuefrom = valuefrom;
	}

	public BigDecimal getValueto() {
		return valueto;
	}

	public void setValueto(BigDecimal valueto) {
		this.valueto = valueto;
	}

	public boolean isAbnormal() {
		return abnormal;
	}

	public void setAbnormal(boolean abnormal) {
		this.abnormal = abnormal;
	}

	public Long getLevelid() {
		return levelid;
	}

	public void setLevelid(Long levelid) {
		this.levelid = levelid;
	}

}
