/*
 * Reflection helpers. They list filtered public methods, create instances through a no-argument
 * constructor even when it is private, load classes without throwing, and classify simple value
 * types. DefaultJdbcExecutor uses isCommon to choose between single-column reads and bean row
 * mapping.
 */
package shz;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.util.ClassUtils;

/**
 * 反射工具
 */
public final class AccessibleHelp {
    private AccessibleHelp() {
    }

    public static List<Method> methods(Class<?> cls, Predicate<Method> filter, int limit) {
        // getMethods includes inherited public methods; limit caps how many matches are kept, in
        // the order returned.
        return Arrays.stream(cls.getMethods()).filter(filter).limit(limit).collect(Collectors.toList());
    }

    public static <T> T newObject(Class<T> cls) {
        try {
            Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            // Reflective failures are rethrown unchecked.
            throw PRException.of(e);
        }
    }

    public static Class<?> forName(String name) {
        try {
            return ClassUtils.forName(name, AccessibleHelp.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            // Returns null instead of throwing when the class is missing or cannot be linked, so
            // callers must check for null.
            return null;
        }
    }

    public static boolean isCommon(Class<?> cls) {
        // True for primitives and wrappers, String, any Number, Date subtypes and java.time types;
        // null gives false.
        return cls != null && (ClassUtils.isPrimitiveOrWrapper(cls) || cls == String.class || Number.class.isAssignableFrom(cls)
                || Date.class.isAssignableFrom(cls) || cls.getName().startsWith("java.time."));
    }
}
