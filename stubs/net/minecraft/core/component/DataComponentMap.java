// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.core.component;

import java.util.HashMap;
import java.util.Map;

public interface DataComponentMap {
    <T> T get(DataComponentType<? extends T> type);

    default <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T value = get(type);
        return value != null ? value : defaultValue;
    }

    static Builder builder() { return new Builder(); }

    final class Builder {
        private final Map<DataComponentType<?>, Object> map = new HashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) map.remove(type); else map.put(type, value);
            return this;
        }
        public DataComponentMap build() { return new SimpleMap(Map.copyOf(map)); }

        record SimpleMap(Map<DataComponentType<?>, Object> map) implements DataComponentMap {
            @SuppressWarnings("unchecked") public <T> T get(DataComponentType<? extends T> type) { return (T) map.get(type); }
        }
    }
}
