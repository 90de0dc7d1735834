// Stands in for the JNI up-calls of the native core: the shadows call the private Java callbacks it would call.
package cz.dorvezo.natives;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls a method that native code reaches on a Java peer, private ones included.
 */
final class JavaCallback {
    private JavaCallback() {
    }

    /**
     * Calls declaring.name(types) on target with args; what the callback throws is thrown on.
     */
    static void call(@NonNull Object target, @NonNull Class<?> declaring, @NonNull String name,
            @NonNull Class<?>[] types, Object... args) {
        try {
            Method method = declaring.getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            if (cause instanceof Error)
                throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No callback " + declaring.getSimpleName() + "." + name, e);
        }
    }
}
