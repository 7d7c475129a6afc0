/*
 * Holds a static registry of service implementations and resolves a service either by its
 * interface alone or by its interface plus a string key. All instances are created once in the
 * static initializer and shared by every caller. Keyed lookups try the local registry first and
 * fall back to ScmExtensionFactory only when no local entry matches. serviceOf returns null on
 * failure, while getServiceThrowable raises KDBizException.
 */
package kd.scm.pbd.business;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.extension.ScmExtensionFactory;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pbd.business.ai.service.PbdAIService;
import kd.scm.pbd.business.ai.service.impl.PbdAIServiceImpl;
import kd.scm.pbd.business.es.service.PbdEsDataSyncExtensionService;
import kd.scm.pbd.business.es.service.impl.OtherEsDataSyncExtensionService;
import kd.scm.pbd.business.es.service.impl.PbdEsDataSyncEcSupplierNameExtensionService;
import kd.scm.pbd.business.indicator.model.PbdDimTypeEnum;
import kd.scm.pbd.business.indicator.model.PbdIndicatorTypeEnum;
import kd.scm.pbd.business.indicator.service.PbdDimSplitService;
import kd.scm.pbd.business.indicator.service.PbdIndicatorService;
import kd.scm.pbd.business.indicator.service.impl.PbdBaseIndicatorServiceImpl;
import kd.scm.pbd.business.indicator.service.impl.PbdCompositeIndicatorServiceImpl;
import kd.scm.pbd.business.indicator.service.impl.PbdDimSplitByCustomFilterService;
import kd.scm.pbd.business.indicator.service.impl.PbdDimSplitByPluginService;
import kd.scm.pbd.business.indicator.service.impl.PbdDimSplitByTimeDimService;
import kd.scm.pbd.business.monitor.model.PbdCheckItemTypeEnum;
import kd.scm.pbd.business.monitor.service.PbdCheckItemApiQueryService;
import kd.scm.pbd.business.monitor.service.PbdCheckService;
import kd.scm.pbd.business.monitor.service.PbdMonitorApiQueryService;
import kd.scm.pbd.business.monitor.service.PbdMonitorService;
import kd.scm.pbd.business.monitor.service.impl.PbdCheckItemApiQueryServiceImpl;
import kd.scm.pbd.business.monitor.service.impl.PbdIndicatorCheckServiceImpl;
import kd.scm.pbd.business.monitor.service.impl.PbdMonitorApiQueryServiceImpl;
import kd.scm.pbd.business.monitor.service.impl.PbdMonitorServiceImpl;
import kd.scm.pbd.business.riskagent.model.PbdRiskAgentTypeEnum;
import kd.scm.pbd.business.riskagent.service.PbdQuerySupplierRiskService;
import kd.scm.pbd.business.riskagent.service.PbdRiskAgentAnalysisService;
import kd.scm.pbd.business.riskagent.service.impl.PbdPurchaseRiskAgentAnalysisServiceImpl;
import kd.scm.pbd.business.riskagent.service.impl.PbdQuerySupplierRiskServiceImpl;

public class PbdBusinessFactory {

    private static final Log log = LogFactory.getLog(PbdBusinessFactory.class);

    /**
     * One shared instance per interface, filled at class load and never changed afterwards by the
     * code here.
     */
    private static final Map<Class<?>, Object> serviceMap = new ConcurrentHashMap<>();

    /**
     * Two-level registry: interface class, then a string key (mostly enum values), then the
     * implementation instance. For example, serviceOf(PbdDimSplitService.class,
     * PbdDimTypeEnum.FILTER.getVal()) yields the single PbdDimSplitByCustomFilterService created
     * below.
     */
    private static final Map<Class<?>,Map<String,Object>> serviceMapWithKey = new ConcurrentHashMap<>();

    static {

        // Each implementation is constructed once here, so any state an implementation keeps is
        // shared by every thread that looks it up.
        Map<String,Object> key2IndicatorServiceMap=new ConcurrentHashMap<>(4);
        key2IndicatorServiceMap.put(PbdIndicatorTypeEnum.BASIC_INDICATOR.getVal(), new PbdBaseIndicatorServiceImpl());
        key2IndicatorServiceMap.put(PbdIndicatorTypeEnum.COMPOSITE_INDICATOR.getVal(), new PbdCompositeIndicatorServiceImpl());
        serviceMapWithKey.put(PbdIndicatorService.class,key2IndicatorServiceMap);

        Map<String,Object> key2CheckServiceMap=new ConcurrentHashMap<>(4);
        key2CheckServiceMap.put(PbdCheckItemTypeEnum.INDICATOR_CHECK.getVal(), new PbdIndicatorCheckServiceImpl());
        serviceMapWithKey.put(PbdCheckService.class,key2CheckServiceMap);

        Map<String,Object> key2DimSplitServiceMap=new ConcurrentHashMap<>(8);
        key2DimSplitServiceMap.put(PbdDimTypeEnum.TIMEDIM.getVal(),new PbdDimSplitByTimeDimService());
        key2DimSplitServiceMap.put(PbdDimTypeEnum.FILTER.getVal(),new PbdDimSplitByCustomFilterService());
        key2DimSplitServiceMap.put(PbdDimTypeEnum.PLUGIN.getVal(),new PbdDimSplitByPluginService());
        serviceMapWithKey.put(PbdDimSplitService.class,key2DimSplitServiceMap);

        Map<String,Object> key2RiskAgentServiceMap = new ConcurrentHashMap<>(4);
        key2RiskAgentServiceMap.put(PbdRiskAgentTypeEnum.PURCHASE.getVal(),new PbdPurchaseRiskAgentAnalysisServiceImpl());
        serviceMapWithKey.put(PbdRiskAgentAnalysisService.class,key2RiskAgentServiceMap);

        Map<String,Object> key2EsDataSyncExtensionServiceMap = new ConcurrentHashMap<>(4);
        // These two keys are plain string literals rather than enum values, so callers must pass
        // exactly these strings.
        key2EsDataSyncExtensionServiceMap.put("EC_SUPPLIER_NAME", new PbdEsDataSyncEcSupplierNameExtensionService());
        key2EsDataSyncExtensionServiceMap.put("OTHER", new OtherEsDataSyncExtensionService());
        serviceMapWithKey.put(PbdEsDataSyncExtensionService.class, key2EsDataSyncExtensionServiceMap);

        // Services here are found only by interface, through the one-argument serviceOf, which has
        // no extension fallback.
        serviceMap.put(PbdMonitorService.class, new PbdMonitorServiceImpl());
        serviceMap.put(PbdMonitorApiQueryService.class, new PbdMonitorApiQueryServiceImpl());
        serviceMap.put(PbdAIService.class, new PbdAIServiceImpl());
        serviceMap.put(PbdQuerySupplierRiskService.class, new PbdQuerySupplierRiskServiceImpl());
        serviceMap.put(PbdCheckItemApiQueryService.class,new PbdCheckItemApiQueryServiceImpl());
    }

    @SuppressWarnings("unchecked")
    public static <T> T serviceOf(Class<T> serviceClass) {
        // Returns null for an unregistered interface. ConcurrentHashMap rejects null keys, so a
        // null class throws NullPointerException. The cast is unchecked, so a type mismatch
        // surfaces only at the caller's assignment.
        return (T) serviceMap.get(serviceClass);
    }

    public static <T> T serviceOf(Class<T> serviceClass,String key){
        // This guard runs first because ConcurrentHashMap.get(null) would throw
        // NullPointerException on the inner map.
        if (key == null) {
            log.warn("serviceOf called with null key for serviceClass: " + serviceClass);
            return null;
        }
        // An unregistered interface gets an empty map, so the lookup yields null and moves on to
        // the extension fallback instead of failing.
        T service = (T)serviceMapWithKey.getOrDefault(serviceClass, new HashMap<>()).get(key);
        if(service==null){
            //本地服务为空时，尝试从自定义服务扩展里获取
            try {
                // A locally registered key always wins over an extension with the same key; an
                // exception here is logged and turned into a null result.
                service =(T) ScmExtensionFactory.getExtensionFacotry(serviceClass).getExtension(key);
            } catch (Exception e) {
                log.error("获取服务实现失败："+e.getMessage()+System.lineSeparator()+ ExceptionUtil.getStackTrace(e));
                return null;
            }
        }
        return service;
    }
    /**
     * Skips both local registries and asks the extension factory only for its default; any failure
     * is logged and returns null.
     */
    public static <T> T defaultExtensionServiceOf(Class<T> serviceClass){
        try {
            return (T)ScmExtensionFactory.getExtensionFacotry(serviceClass).getDefaultExtension();
        } catch (Exception e) {
            log.error("获取服务实现失败："+e.getMessage()+System.lineSeparator()+ ExceptionUtil.getStackTrace(e));
            return null;
        }
    }

    /**
     * Same lookup order as the keyed serviceOf, but a null key or an extension lookup exception
     * becomes a KDBizException with a localized message.
     */
    public static <T> T getServiceThrowable(Class<T> serviceClass,String key){
        if (key == null) {
            log.warn("getServiceThrowable called with null key for serviceClass: " + serviceClass);
            throw new KDBizException(ResManager.loadKDString("获取服务实现失败：服务标识key不能为空。", "PbdBusinessFactory_1",
                    "scm-pbd-business", new Object[0]));
        }
        T service = (T)serviceMapWithKey.getOrDefault(serviceClass, new HashMap<>()).get(key);
        if(service==null){
            //本地服务为空时，尝试从自定义服务扩展里获取
            try {
                service =(T) ScmExtensionFactory.getExtensionFacotry(serviceClass).getExtension(key);
            } catch (Exception e) {
                log.error("获取服务实现失败："+e.getMessage()+System.lineSeparator()+ ExceptionUtil.getStackTrace(e));
                throw new KDBizException(ResManager.loadKDString("获取服务实现失败：{0}。", "PbdBusinessFactory_0",
                        "scm-pbd-business", new Object[] { e.getMessage() }));
            }
        }
        // This can still be null if the extension factory returns no match without throwing, so
        // callers should not assume non-null.
        return service;
    }

}
