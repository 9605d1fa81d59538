// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Unknown ids give the default value, unknown values the default id. */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final Identifier defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = Identifier.parse(defaultKey);
    }
    @Override public T getValue(Identifier id) { T value = id == null ? null : super.getValue(id); return value != null ? value : super.getValue(defaultKey); }
    @Override public Identifier getKey(T value) { Identifier id = super.getKey(value); return id != null ? id : defaultKey; }
}
