// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.eventbus.api.bus;

import java.util.function.Consumer;

/** The bus of one event type, sharing BusGroup.DEFAULT's dispatch. */
public final class EventBus<T> {
    private final Class<T> type;

    private EventBus(Class<T> type) { this.type = type; }

    public static <T> EventBus<T> create(Class<T> type) { return new EventBus<>(type); }

    public void addListener(Consumer<T> listener) {
        BusGroup.DEFAULT.addListener(type, event -> { listener.accept(event); return false; });
    }

    public boolean post(T event) { return BusGroup.DEFAULT.post(event); }
}
