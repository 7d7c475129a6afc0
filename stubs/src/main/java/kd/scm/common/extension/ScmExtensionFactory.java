// Stand-in for the platform's extension registry: answers the extension registered for a service type and key, or throws for none.
package kd.scm.common.extension;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class ScmExtensionFactory<T> {

    private static final String DEFAULT_KEY = "";
    private static final Map<Class<?>, ScmExtensionFactory<?>> FACTORIES = new ConcurrentHashMap<>();

    private final Class<T> type;
    private final Map<String, T> extensions = new ConcurrentHashMap<>();

    private ScmExtensionFactory(Class<T> type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public static <T> ScmExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return (ScmExtensionFactory<T>) FACTORIES.computeIfAbsent(type, ScmExtensionFactory::new);
    }

    public T getExtension(String key) {
        T extension = key == null ? null : extensions.get(key);
        if (extension == null) {
            throw new KDBizException("No extension of " + type.getName() + " for key " + key);
        }
        return extension;
    }

    public T getDefaultExtension() {
        T extension = extensions.get(DEFAULT_KEY);
        if (extension == null) {
            throw new KDBizException("No default extension of " + type.getName());
        }
        return extension;
    }
}
