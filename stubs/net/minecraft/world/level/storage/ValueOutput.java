// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);
    void putInt(String key, int value);
    void putFloat(String key, float value);
    void putString(String key, String value);
}
