// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput implements ValueOutput {
    private final DynamicOps<Tag> ops;
    private final CompoundTag output = new CompoundTag();

    private TagValueOutput(DynamicOps<Tag> ops) { this.ops = ops; }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider lookup) {
        return new TagValueOutput(lookup.createSerializationContext(NbtOps.INSTANCE));
    }

    /**
     * Encoding errors are neither reported nor written in part here, where vanilla reports them
     * and keeps any partial tag.
     */
    @Override public <T> void store(String key, Codec<T> codec, T value) { codec.encodeStart(ops, value).result().ifPresent(tag -> output.put(key, tag)); }
    @Override public void putInt(String key, int value) { output.putInt(key, value); }
    @Override public void putFloat(String key, float value) { output.putFloat(key, value); }
    @Override public void putString(String key, String value) { output.putString(key, value); }

    public CompoundTag buildResult() { return output; }
}
