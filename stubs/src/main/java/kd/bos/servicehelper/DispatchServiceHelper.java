// Stand-in for the platform's remote service dispatch: each (app, service) the module names is a small stand-in class called by method name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.stub.remote.BusinessRulesService;
import kd.bos.stub.remote.IscFlowService;
import kd.bos.stub.remote.MallGoodsService;
import kd.bos.stub.remote.PbdMonitorSchemeService;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = Map.of(
            "iscb/IscFlowService", new IscFlowService(),
            "mal/MallGoodsService", new MallGoodsService(),
            "pbd/IBusinessRulesService", new BusinessRulesService(),
            "pbd/IPbdMonitorSchemeService", new PbdMonitorSchemeService());

    /**
     * The cloudId is ignored and the call stays in this JVM, whereas the platform routes the call
     * by cloud and app to a deployed service.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            throw new KDBizException("No service " + serviceName + " in app " + appId);
        }
        Object[] args = params == null ? new Object[0] : params;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new KDBizException(String.valueOf(e.getCause()));
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new KDBizException("Bad call " + serviceName + "." + methodName + ": " + e.getMessage());
                }
            }
        }
        throw new KDBizException("No method " + methodName + " with " + args.length + " arguments in " + serviceName);
    }
}
