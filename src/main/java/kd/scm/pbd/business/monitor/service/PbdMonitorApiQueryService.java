package kd.scm.pbd.business.monitor.service;

import java.util.Map;

import kd.scm.pbd.business.monitor.model.PbdMonitorResSlimModel;

/**
 * Mirrors the PbdMonitorService execute methods without the withDetail flag, keyed by scheme
 * number and target.
 */
public interface PbdMonitorApiQueryService {
    /**
     * 按目标对象执行风险监控方案检查
     * @param schemeNumber 方案编码
     * @param targetObjNumber 目标对象编码
     * @return 检查结果
     */
    Map<String, Object> executeMonitor(String schemeNumber, String targetObjNumber);

    /**
     * 按目标查询条件执行风险监控方案检查
     * @param schemeNumber 方案编码
     * @param targetFormId 单据类型
     * @param queryField 字段名
     * @param queryValue 字段值
     * @return 检查结果
     */
    Map<String, Object> executeMonitorByQuery(String schemeNumber, String targetFormId, String queryField, String queryValue);

    /**
     * 查询风险监控结果概览页卡片详情
     * @param resultId 监控结果ID
     * @param dimValueId 维度值ID，为空时取第一个维度值
     * @return 结果概览页卡片详情
     */
    PbdMonitorResSlimModel queryResultDetail(String resultId, String dimValueId);
}
