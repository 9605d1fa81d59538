// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

/** Saved to {@code <dimension>/data/<id>.dat}. */
public record SavedDataType<T extends SavedData>(String id, Supplier<T> constructor, Codec<T> codec) {
}
