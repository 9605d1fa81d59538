// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.network;

import io.netty.buffer.*;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.*;

/** Delegates all of ByteBuf to the source (netty's SwappedByteBuf over the source's little-endian view = big-endian). */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends SwappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) { super(source.order(ByteOrder.LITTLE_ENDIAN)); }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) { writeByte(value & 127 | 128); value >>>= 7; }
        writeByte(value);
        return this;
    }
    public int readVarInt() {
        int value = 0, i = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 127) << i++ * 7;
            if (i > 5) throw new RuntimeException("VarInt too big");
        } while ((b & 128) != 0);
        return value;
    }

    /**
     * Too long a string throws IllegalArgumentException in this stub, where Minecraft throws
     * netty's EncoderException.
     */
    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }
    /**
     * Bad lengths throw IllegalStateException in this stub, where Minecraft throws netty's
     * DecoderException.
     */
    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        if (length < 0 || length > readableBytes()) throw new IllegalStateException("Not enough bytes in buffer, expected " + length + ", but got " + readableBytes());
        String value = toString(readerIndex(), length, StandardCharsets.UTF_8);
        skipBytes(length);
        if (value.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        return value;
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }

}
