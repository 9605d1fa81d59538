package dev.telreren.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * Bounded strings and lists shared by the claim payload codecs: writing clips a text to its bound,
 * reading refuses a text or a list above it.
 */
public final class ClaimPacketStrings {
    static final int ID = 64;
    static final int NAME = 32;
    static final int GROUP_NAME = 24;
    static final int SEARCH = 80;
    static final int KEY = 128;
    static final int TITLE = 64;
    static final int SUBTITLE = 96;
    static final int RESOURCE = 256;
    static final int INVITE_GROUPS = 16;
    static final int PAGE = 64;
    static final int ENTRIES = 4096;

    private ClaimPacketStrings() {}

    /**
     * Clipping to max characters keeps writeUtf from refusing a long text.
     */
    static void write(RegistryFriendlyByteBuf b, String value, int max) {
        b.writeUtf(value.length() <= max ? value : value.substring(0, max), max);
    }

    static int size(RegistryFriendlyByteBuf b, int max) {
        int size = b.readVarInt();
        // A negative count can come from a bad varint. Both checks run before any list is
        // allocated.
        if (size < 0 || size > max) throw new IllegalArgumentException("List of " + size + " entries, at most " + max);
        return size;
    }

    static <T> void writeList(RegistryFriendlyByteBuf b, List<T> values, BiConsumer<RegistryFriendlyByteBuf, T> writer) {
        b.writeVarInt(values.size());
        for (T value : values) writer.accept(b, value);
    }

    static <T> List<T> readList(RegistryFriendlyByteBuf b, int max, Function<RegistryFriendlyByteBuf, T> reader) {
        int size = size(b, max);
        // The capacity is safe because size() already bounded it.
        List<T> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) values.add(reader.apply(b));
        // The result is immutable.
        return List.copyOf(values);
    }

    static void writeStrings(RegistryFriendlyByteBuf b, List<String> values, int max) {
        writeList(b, values, (buf, value) -> write(buf, value, max));
    }

    static List<String> readStrings(RegistryFriendlyByteBuf b, int maxCount, int max) {
        return readList(b, maxCount, buf -> buf.readUtf(max));
    }

    static void writeOptionalId(RegistryFriendlyByteBuf b, UUID id) {
        // The presence flag comes first, and readOptionalId reads it before any UUID.
        b.writeBoolean(id != null);
        if (id != null) b.writeUUID(id);
    }

    static UUID readOptionalId(RegistryFriendlyByteBuf b) {
        return b.readBoolean() ? b.readUUID() : null;
    }
}
