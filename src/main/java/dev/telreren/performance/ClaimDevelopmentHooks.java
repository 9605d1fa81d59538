/*
 * Looks up optional classes by name without initializing them and calls their public static
 * methods by reflection. Both enabled and invoke go through find, so a class that is absent or
 * fails to link reads as null rather than throwing. invoke calls the first overload that fits the
 * arguments' runtime types and rethrows what the target throws.
 */
package dev.telreren.performance;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Gates for development harness classes that are not shipped: each stays shut unless its class is present. */
public final class ClaimDevelopmentHooks {
    private ClaimDevelopmentHooks() {}

    public static boolean enabled(String property, String className) {
        // The system property is read first and only the text "true", in any case, turns it on;
        // the class lookup runs only after that.
        return Boolean.getBoolean(property) && find(className) != null;
    }

    public static Class<?> find(String className) {
        try {
            // Passing false keeps static initializers from running just because the class was
            // probed; LinkageError covers classes whose dependencies fail to link.
            return Class.forName(className, false, ClaimDevelopmentHooks.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError missing) {
            return null;
        }
    }

    // Calls the public static method of that name whose parameters accept the arguments' runtime classes.
    public static void invoke(String className, String method, Object... args) {
        Class<?> type = find(className);
        if (type == null) throw new IllegalStateException("Missing development class " + className);
        for (Method candidate : type.getMethods()) {
            // getMethods includes inherited public methods; the first candidate whose arity and
            // types fit is called and any later overload is ignored.
            if (candidate.getName().equals(method) && Modifier.isStatic(candidate.getModifiers()) && accepts(candidate, args)) {
                try {
                    candidate.invoke(null, args);
                    return;
                } catch (InvocationTargetException failure) {
                    // Unchecked exceptions and errors from the target surface unwrapped; checked
                    // ones are wrapped.
                    if (failure.getCause() instanceof RuntimeException runtime) throw runtime;
                    if (failure.getCause() instanceof Error error) throw error;
                    throw new IllegalStateException(failure.getCause());
                } catch (IllegalAccessException failure) {
                    throw new IllegalStateException(failure);
                }
            }
        }
        throw new IllegalStateException("Missing development method " + className + "." + method);
    }

    private static boolean accepts(Method method, Object[] args) {
        Class<?>[] parameters = method.getParameterTypes();
        if (parameters.length != args.length) return false;
        for (int i = 0; i < args.length; i++) {
            // A null fits any reference parameter but no primitive one; isInstance is false for
            // primitive classes, so a boxed argument never matches an int or similar parameter.
            if (args[i] == null ? parameters[i].isPrimitive() : !parameters[i].isInstance(args[i])) return false;
        }
        return true;
    }
}
