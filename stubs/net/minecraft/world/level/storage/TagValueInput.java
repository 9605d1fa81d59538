// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final DynamicOps<Tag> ops;
    private final CompoundTag input;

    private TagValueInput(DynamicOps<Tag> ops, CompoundTag input) {
        this.ops = ops;
        this.input = input;
    }

    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) {
        return new TagValueInput(lookup.createSerializationContext(NbtOps.INSTANCE), tag);
    }

    @Override public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        // Unlike vanilla, a failed parse is not sent to the reporter, and a partial result is
        // dropped.
        return tag == null ? Optional.empty() : codec.parse(ops, tag).result();
    }
    @Override public int getIntOr(String key, int fallback) { return input.getIntOr(key, fallback); }
    @Override public float getFloatOr(String key, float fallback) { return input.getFloatOr(key, fallback); }
}
