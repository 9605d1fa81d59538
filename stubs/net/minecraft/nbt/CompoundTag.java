// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.nbt;

import com.mojang.serialization.*;

import java.io.*;
import java.util.*;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new HashMap<>();

    public byte getId() { return 10; }
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            output.writeByte(e.getValue().getId());
            output.writeUTF(e.getKey());
            e.getValue().write(output);
        }
        output.writeByte(0);
    }
    public int sizeInBytes() {
        int size = 48;
        for (Map.Entry<String, Tag> e : tags.entrySet()) size += 64 + 2 * e.getKey().length() + e.getValue().sizeInBytes();
        return size;
    }
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.copy()));
        return copy;
    }
    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && tags.equals(c.tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    public Set<String> keySet() { return tags.keySet(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public Tag get(String key) { return tags.get(key); }
    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }
    public void remove(String key) { tags.remove(key); }

    public void putInt(String key, int value) { put(key, IntTag.valueOf(value)); }
    public void putLong(String key, long value) { put(key, LongTag.valueOf(value)); }
    public void putFloat(String key, float value) { put(key, FloatTag.valueOf(value)); }
    public void putBoolean(String key, boolean value) { put(key, ByteTag.valueOf(value)); }
    public void putString(String key, String value) { put(key, StringTag.valueOf(value)); }

    private Optional<Number> number(String key) { return tags.get(key) instanceof NumericTag n ? Optional.of(n.box()) : Optional.empty(); }
    /**
     * A float or double tag read as an int here is truncated toward zero by Number.intValue, so
     * -1.5 gives -1, whereas Minecraft's float and double tags floor it and give -2.
     */
    public Optional<Integer> getInt(String key) { return number(key).map(Number::intValue); }
    public Optional<Long> getLong(String key) { return number(key).map(Number::longValue); }
    public Optional<Float> getFloat(String key) { return number(key).map(Number::floatValue); }
    public Optional<Boolean> getBoolean(String key) { return number(key).map(n -> n.byteValue() != 0); }
    public Optional<String> getString(String key) { return tags.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty(); }
    public Optional<CompoundTag> getCompound(String key) { return tags.get(key) instanceof CompoundTag t ? Optional.of(t) : Optional.empty(); }
    public Optional<ListTag> getList(String key) { return tags.get(key) instanceof ListTag t ? Optional.of(t) : Optional.empty(); }

    public int getIntOr(String key, int def) { return getInt(key).orElse(def); }
    public long getLongOr(String key, long def) { return getLong(key).orElse(def); }
    public float getFloatOr(String key, float def) { return getFloat(key).orElse(def); }
    public boolean getBooleanOr(String key, boolean def) { return getBoolean(key).orElse(def); }
    public String getStringOr(String key, String def) { return getString(key).orElse(def); }
    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }
    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    public <T> void store(String key, Codec<T> codec, DynamicOps<Tag> ops, T value) { put(key, codec.encodeStart(ops, value).getOrThrow()); }
}
