// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.RegistryOps;

public interface HolderLookup {
    interface Provider {
        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) { return RegistryOps.create(ops, this); }
    }
}
