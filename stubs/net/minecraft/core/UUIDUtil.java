// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.UUID;
import java.util.stream.IntStream;

public final class UUIDUtil {
    /** Four ints, most significant first (an IntArrayTag in NBT). */
    public static final Codec<UUID> CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, UUID id) { return DataResult.success(ops.createIntList(IntStream.of(uuidToIntArray(id)))); }
        public <T> DataResult<UUID> parse(DynamicOps<T> ops, T input) {
            return ops.getIntStream(input).flatMap(s -> {
                int[] a = s.toArray();
                return a.length == 4 ? DataResult.success(uuidFromIntArray(a)) : DataResult.error(() -> "Input is not a list of 4 elements");
            });
        }
    };

    private UUIDUtil() {}

    public static UUID uuidFromIntArray(int[] a) { return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL); }
    public static int[] uuidToIntArray(UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }
}
