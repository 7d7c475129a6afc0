/*
 * Holds the input for a supplier risk query. The supplier is identified either by number or by
 * name, and an optional bill id narrows the lookup. The class only stores these values and does
 * not enforce the either-or rule.
 */
package kd.scm.pbd.business.riskagent.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class PbdQuerySupplierRiskParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam(value = "供应商编码，与supplierName二选一", example = "SUPP-001")
    private String supplierNumber;

    @ApiParam(value = "供应商名称，与supplierNumber二选一", example = "测试供应商有限公司")
    private String supplierName;

    /**
     * When left null, the query is not filtered by bill id.
     */
    @ApiParam(value = "检查单据ID，非必填，不传则不按单据ID过滤")
    private String billId;

    public String getSupplierNumber() {
        return supplierNumber;
    }

    public void setSupplierNumber(String supplierNumber) {
        this.supplierNumber = supplierNumber;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }
}
