/*
 * Holds a supplier's overall risk outcome: the check result name with its id, and the score. It is
 * a plain serializable bean, carried by QuerySupplierRiskResponse as basicInfo.
 */
package kd.scm.pbd.business.riskagent.model;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class SupplierRiskBasicInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("检查结果名称")
    private String checkResult;

    @ApiParam("检查结果ID")
    private Long checkResultId;

    /**
     * The score is stored exactly as set; no rounding is applied here.
     */
    @ApiParam("得分")
    private BigDecimal score;

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public BigDecimal getScore() {
        return score;
    }

    public void setScore(BigDecimal score) {
        this.score = score;
    }
}
