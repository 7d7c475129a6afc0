// Stand-in for the platform's service locator: answers the registered service of a type (the schedule manager).
package kd.bos.service;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.schedule.api.ScheduleManager;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = Map.of(ScheduleManager.class, new ScheduleManager());

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new KDBizException("No service " + type.getName());
        }
        return (T) service;
    }
}
