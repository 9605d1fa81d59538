// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> {
    ResourceKey<? extends Registry<T>> key();
    Identifier getKey(T value);
    T getValue(Identifier id);
    boolean containsKey(Identifier id);

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        ((MappedRegistry<V>) registry).register(id, value);
        return value;
    }
}
