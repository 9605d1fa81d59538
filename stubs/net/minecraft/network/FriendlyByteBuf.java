// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.network;

import io.netty.buffer.*;
import java.io.*;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.IntFunction;
import net.minecraft.nbt.*;
import net.minecraft.network.codec.*;

/** Delegates all of ByteBuf to the source (netty's SwappedByteBuf over the source's little-endian view = big-endian). */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends SwappedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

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
    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & -128L) != 0L) { writeByte((int) (value & 127L) | 128); value >>>= 7; }
        writeByte((int) value);
        return this;
    }
    public long readVarLong() {
        long value = 0L;
        int i = 0;
        byte b;
        do {
            b = readByte();
            value |= (long) (b & 127) << i++ * 7;
            if (i > 10) throw new RuntimeException("VarLong too big");
        } while ((b & 128) != 0);
        return value;
    }

    public FriendlyByteBuf writeUtf(String value) { return writeUtf(value, MAX_STRING_LENGTH); }
    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }
    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }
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
    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }
    public byte[] readByteArray() {
        int length = readVarInt();
        if (length > readableBytes()) throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + readableBytes());
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }

    public <T> void writeCollection(Collection<T> values, StreamEncoder<? super FriendlyByteBuf, T> encoder) {
        writeVarInt(values.size());
        for (T value : values) encoder.encode(this, value);
    }
    public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, StreamDecoder<? super FriendlyByteBuf, T> decoder) {
        int size = readVarInt();
        C values = factory.apply(size);
        for (int i = 0; i < size; i++) values.add(decoder.decode(this));
        return values;
    }
    public <T> List<T> readList(StreamDecoder<? super FriendlyByteBuf, T> decoder) { return readCollection(ArrayList::new, decoder); }

    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        try { NbtIo.writeAnyTag(tag, new ByteBufOutputStream(this)); } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }
    public CompoundTag readNbt() {
        try { return (CompoundTag) NbtIo.readAnyTag(new ByteBufInputStream(this), NbtAccounter.unlimitedHeap()); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
