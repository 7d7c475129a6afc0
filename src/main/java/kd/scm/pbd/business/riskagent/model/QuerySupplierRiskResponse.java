/*
 * Wraps the result of a supplier risk query: a success flag with a message, the overall check
 * result and score, monitoring control information, and the breakdown by check item. According to
 * its annotations, success is false when the supplier does not exist or has no risk record, and
 * message then gives the matching hint.
 */
package kd.scm.pbd.business.riskagent.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class QuerySupplierRiskResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("是否成功，true=查询到风险数据，false=供应商不存在或无风险记录")
    private Boolean success;

    @ApiParam("提示信息，供应商不存在或无风险结果时返回对应提示")
    private String message;

    @ApiParam("基本信息（检查结果、得分）")
    private SupplierRiskBasicInfo basicInfo;

    @ApiParam("监控管控信息（含单据操作控制信息）")
    private SupplierRiskMonitorInfo monitorInfo;

    /**
     * Starts as an empty list, so a response without check items serialises an empty list rather
     * than null, unless the setter is given null.
     */
    @ApiParam("检查项列表（含各检查项的指标明细）")
    private List<MonitorDimCheckItemInfo> dimCheckItems = new ArrayList<>();

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public SupplierRiskBasicInfo getBasicInfo() {
        return basicInfo;
    }

    public void setBasicInfo(SupplierRiskBasicInfo basicInfo) {
        this.basicInfo = basicInfo;
    }

    public SupplierRiskMonitorInfo getMonitorInfo() {
        return monitorInfo;
    }

    public void setMonitorInfo(SupplierRiskMonitorInfo monitorInfo) {
        this.monitorInfo = monitorInfo;
    }

    public List<MonitorDimCheckItemInfo> getDimCheckItems() {
        return dimCheckItems;
    }

    public void setDimCheckItems(List<MonitorDimCheckItemInfo> dimCheckItems) {
        this.dimCheckItems = dimCheckItems;
    }
}
