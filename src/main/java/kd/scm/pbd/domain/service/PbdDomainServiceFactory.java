/*
 * Static registry that maps each service interface to the implementation created once when the
 * class loads.
 */
package kd.scm.pbd.domain.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.scm.pbd.domain.service.impl.EsConfigServiceImpl;
import kd.scm.pbd.domain.service.impl.EsMappingIndexsBuilderServiceImpl;

/**
 * Registry of domain service implementations, filled once in the static block. Every caller gets
 * the same instance.
 */
public class PbdDomainServiceFactory {

    /**
     * A ConcurrentHashMap lets lookups from many threads run without locking.
     */
    private static final Map<Class<?>, Object> serviceMap = new ConcurrentHashMap<>();

    static {
        // Both services are single shared instances, so any state they hold is seen by every
        // caller and thread.
        serviceMap.put(EsConfigService.class, new EsConfigServiceImpl());
        serviceMap.put(EsMappingIndexsBuilderService.class, new EsMappingIndexsBuilderServiceImpl());
    }

    private PbdDomainServiceFactory() {
    }

    /**
     * Every ES region is served by the same implementation, so region does not change the answer.
     * Returns null for an unregistered interface.
     */
    @SuppressWarnings("unchecked")
    public static <T> T serviceOf(Class<T> serviceClass, String region) {
        return (T) serviceMap.get(serviceClass);
    }
}
