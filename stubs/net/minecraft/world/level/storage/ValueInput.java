// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;

public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);
    boolean getBooleanOr(String key, boolean fallback);
    Optional<Integer> getInt(String key);
    int getIntOr(String key, int fallback);
    long getLongOr(String key, long fallback);
    float getFloatOr(String key, float fallback);
    double getDoubleOr(String key, double fallback);
    Optional<String> getString(String key);
    String getStringOr(String key, String fallback);
}
