// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.nbt;

import com.mojang.serialization.*;

import java.util.*;
import java.util.stream.*;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    private static <R> DataResult<R> fail(String what, Tag tag) { return DataResult.error(() -> "Not " + what + ": " + tag); }

    /**
     * The tag type follows the boxed number's class here, while Minecraft's NbtOps makes a double
     * tag from any number.
     */
    public Tag createNumeric(Number n) {
        return switch (n) {
            case Byte b -> ByteTag.valueOf(b);
            case Short s -> ShortTag.valueOf(s);
            case Integer i -> IntTag.valueOf(i);
            case Long l -> LongTag.valueOf(l);
            case Float f -> FloatTag.valueOf(f);
            default -> DoubleTag.valueOf(n.doubleValue());
        };
    }
    public Tag createString(String value) { return StringTag.valueOf(value); }
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }
    public Tag createMap(Map<Tag, Tag> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach((k, v) -> tag.put(getStringValue(k).getOrThrow(), v));
        return tag;
    }

    public DataResult<Number> getNumberValue(Tag t) { return t instanceof NumericTag n ? DataResult.success(n.box()) : fail("a number", t); }
    public DataResult<String> getStringValue(Tag t) { return t instanceof StringTag s ? DataResult.success(s.value()) : fail("a string", t); }
    public DataResult<Stream<Tag>> getStream(Tag t) { return t instanceof ListTag l ? DataResult.success(l.stream()) : fail("a list", t); }
    public DataResult<Map<Tag, Tag>> getMap(Tag t) {
        if (!(t instanceof CompoundTag c)) return fail("a map", t);
        Map<Tag, Tag> map = new LinkedHashMap<>();
        for (String key : c.keySet()) map.put(StringTag.valueOf(key), c.get(key));
        return DataResult.success(map);
    }
}
