// Stand-in for the platform's type registry: resolves class names (cached) and creates instances via the no-arg constructor.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TypesContainer {

    private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();

    private TypesContainer() {
    }

    public static Class<?> getOrRegister(String className) {
        return TYPES.computeIfAbsent(className, name -> {
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                return Class.forName(name, true, loader != null ? loader : TypesContainer.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Type not found: " + name, e);
            }
        });
    }

    public static <T> T createInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create instance of " + type.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        return (T) createInstance(getOrRegister(className));
    }
}
