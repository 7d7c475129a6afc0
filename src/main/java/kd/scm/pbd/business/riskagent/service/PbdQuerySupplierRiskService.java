package kd.scm.pbd.business.riskagent.service;

import kd.scm.pbd.business.riskagent.model.PbdQuerySupplierRiskParam;
import kd.scm.pbd.business.riskagent.model.QuerySupplierRiskResponse;

/**
 * @desc 查询供应商风险监控Service接口
 */
public interface PbdQuerySupplierRiskService {

    /**
     * 查询供应商最新风险监控结果
     *
     * @param param 入参：供应商编码或供应商名称+单据ID（可选）
     * @return 风险监控结果
     */
    QuerySupplierRiskResponse querySupplierRisk(PbdQuerySupplierRiskParam param);
}
