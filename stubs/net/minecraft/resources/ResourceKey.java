// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.resources;

import net.minecraft.core.Registry;

/** Value equality stands in for vanilla's interning. */
public record ResourceKey<T>(Identifier registry, Identifier identifier) {
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) { return new ResourceKey<>(registry.identifier(), id); }
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) { return new ResourceKey<>(ROOT, id); }
    @Override public String toString() { return "ResourceKey[" + registry + " / " + identifier + "]"; }
}
