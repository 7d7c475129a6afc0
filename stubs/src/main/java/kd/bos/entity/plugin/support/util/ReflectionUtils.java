// Stand-in for the platform's reflection helper: a class's constructor made accessible.
package kd.bos.entity.plugin.support.util;

import java.lang.reflect.Constructor;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    public static <T> Constructor<T> accessibleConstructor(Class<T> clazz, Class<?>... parameterTypes) throws NoSuchMethodException {
        Constructor<T> ctor = clazz.getDeclaredConstructor(parameterTypes);
        ctor.setAccessible(true);
        return ctor;
    }
}
