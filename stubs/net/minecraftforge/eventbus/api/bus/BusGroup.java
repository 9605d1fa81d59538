// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.eventbus.api.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraftforge.eventbus.api.event.characteristic.Cancellable;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;

/** A group of listeners. DEFAULT is MinecraftForge.EVENT_BUS; every static BUS field posts through it. */
public final class BusGroup {
    public static final BusGroup DEFAULT = new BusGroup();
    private final Map<Class<?>, List<Predicate<Object>>> listeners = new ConcurrentHashMap<>();

    /** Adds the public @SubscribeEvent instance methods of the object, keyed by their one parameter type; a boolean true cancels. */
    public void register(Object target) {
        for (Method method : target.getClass().getMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) continue;
            Class<?> type = method.getParameterTypes()[0];
            boolean cancels = method.getReturnType() == boolean.class;
            if (cancels && !Cancellable.class.isAssignableFrom(type)) throw new IllegalArgumentException(method + ": " + type.getName() + " is not cancellable");
            method.setAccessible(true);
            addListener(type, event -> {
                try {
                    return Boolean.TRUE.equals(method.invoke(target, event));
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException failure ? failure : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    public <T> void addListener(Class<T> type, Predicate<? super T> listener) {
        listeners.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>()).add(event -> listener.test(type.cast(event)));
    }

    /** Runs the listeners of the event's class, then of its superclasses; true (and the rest skipped) once one cancels. */
    public boolean post(Object event) {
        for (Class<?> type = event.getClass(); type != null; type = type.getSuperclass())
            for (Predicate<Object> listener : listeners.getOrDefault(type, List.of()))
                if (listener.test(event)) return true;
        return false;
    }
}
