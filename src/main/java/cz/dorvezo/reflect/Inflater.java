package cz.dorvezo.reflect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;

/**
 * Creates objects from a class name through their public no-argument constructor, so a class can
 * be chosen by configuration (for example the manifest meta-data naming the injector).
 *
 * @param <T> type the caller expects; the cast is checked where the result is assigned
 */
public class Inflater<T> {
    private static final Log LOG = new Log(Inflater.class);

    /**
     * @param className fully qualified name of the class to instantiate
     * @return a new instance, or null when the class is missing or can't be instantiated
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public T inflate(@NonNull String className) {
        try {
            // Only a public no-argument constructor is used. A missing class or constructor, a
            // failing static initializer or a constructor that throws all give null. The unchecked
            // cast fails only where the caller assigns the result.
            return (T) Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            LOG.error("Cannot inflate %s: %s", className, e.toString());
            return null;
        }
    }
}
