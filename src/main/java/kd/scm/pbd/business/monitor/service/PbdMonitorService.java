/*
 * Contract for risk monitoring: running a scheme to get results, saving those results, applying
 * risk control, and running a warning schedule by its code. The default methods are fallbacks.
 * Result reuse returns an empty map, and the three execution-by-target methods return a map whose
 * single error entry holds a localized not-ready message. Implementations override them to provide
 * real execution.
 */
package kd.scm.pbd.business.monitor.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlParam;
import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlResult;
import kd.scm.pbd.business.monitor.model.PbdMonitorParam;
import kd.scm.pbd.business.monitor.model.PbdMonitorResult;
import kd.scm.pbd.business.monitor.model.PbdMonitorScheme;

public interface PbdMonitorService {

    /**
     * 执行风险监控。
     *
     * @param monitorParam 风险监控参数信息
     * @return 风险监控结果
     */
    List<PbdMonitorResult> monitor(PbdMonitorParam monitorParam);

    /**
     * 保存风险监控结果信息
     *
     * @param monitorResultList 风险监控结果列表
     * @return 结果单据的保存结果
     */
    List<Object> saveMonitorResults(List<PbdMonitorResult> monitorResultList);


    /**
     * 风险管控处理。
     *
     * @param ctrlParam 风险管控参数
     * @return 风险管控结果
     */
    List<PbdMonitorCtrlResult> monitorCtrl(PbdMonitorCtrlParam ctrlParam);
    
    /**
     * 检查计划执行检查
     *
     * @param schedulecode 计划编码
     * @return 执行结果
     */
    List<Object> monitorByWarnSchedule(String schedulecode);

    /**
     * 尝试复用已有的监控结果，建立目标对象与结果单据的映射。
     *
     * @param scheme 监控方案
     * @param targetIds 目标对象ID集合
     * @return 目标对象ID -> 结果ID映射；默认为空映射
     */
    default Map<Object, Long> tryReuseMonitorResults(PbdMonitorScheme scheme, Set<Object> targetIds) {
        // An empty, immutable map pairs no target id with an existing result, and
        // Collections.emptyMap throws if a caller tries to put into it.
        return Collections.emptyMap();
    }

    /**
     * 按目标对象编码执行监控方案，默认返回未就绪错误
     */
    default Map<String, Object> executeMonitor(String schemeNumber, String targetObjNumber, boolean withDetail) {
        // A capacity of 2 is enough for the single error entry; a caller can test for the error
        // key to tell this fallback from a real run.
        Map<String, Object> result = new HashMap<>(2);
        result.put("error", ResManager.loadKDString("监控执行能力未就绪",
                "PbdMonitorService_1", "scm-pbd-business", new Object[0]));
        return result;
    }
    
    /**
     * Uses the same resource key, PbdMonitorService_1, as the other fallbacks, so all three show
     * the same message.
     */
    default Map<String, Object> executeMonitorByTargetId(String schemeNumber, Object targetObjectId, boolean withDetail) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("error", ResManager.loadKDString("监控执行能力未就绪",
                "PbdMonitorService_1", "scm-pbd-business", new Object[0]));
        return result;
    }
    
    /**
     * 按目标查询条件执行监控方案，默认返回未就绪错误
     */
    default Map<String, Object> executeMonitorByQuery(String schemeNumber, String targetFormId, String queryField, String queryValue, boolean withDetail) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("error", ResManager.loadKDString("监控执行能力未就绪",
                "PbdMonitorService_1", "scm-pbd-business", new Object[0]));
        return result;
    }
}
