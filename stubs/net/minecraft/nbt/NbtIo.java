// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.nbt;

import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/** The binary NBT format: a named root compound, big-endian, modified UTF-8 strings. */
public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag read(DataInput input) throws IOException {
        if (readAnyTag(input) instanceof CompoundTag tag) return tag;
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(10);
        output.writeUTF("");
        tag.write(output);
    }

    /**
     * The accounter is ignored, so no byte quota applies, while Minecraft's NbtIo throws once that
     * quota is exceeded.
     */
    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            return read(in);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file))))) {
            write(tag, out);
        }
    }

    private static Tag readAnyTag(DataInput input) throws IOException {
        byte id = input.readByte();
        if (id == 0) return null;
        input.readUTF();
        return readTag(id, input, 0);
    }

    private static Tag readTag(byte id, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        // Byte, int and long array ids (7, 11, 12) fail here as invalid, while Minecraft reads
        // them.
        switch (id) {
            case 1: return ByteTag.valueOf(in.readByte());
            case 2: return ShortTag.valueOf(in.readShort());
            case 3: return IntTag.valueOf(in.readInt());
            case 4: return LongTag.valueOf(in.readLong());
            case 5: return FloatTag.valueOf(in.readFloat());
            case 6: return DoubleTag.valueOf(in.readDouble());
            case 8: return StringTag.valueOf(in.readUTF());
            case 9: {
                byte type = in.readByte();
                ListTag list = new ListTag();
                for (int i = in.readInt(); i > 0; i--) list.add(readTag(type, in, depth + 1));
                return list;
            }
            case 10: {
                CompoundTag tag = new CompoundTag();
                for (byte type; (type = in.readByte()) != 0; ) tag.put(in.readUTF(), readTag(type, in, depth + 1));
                return tag;
            }
            default: throw new IOException("Invalid tag id: " + id);
        }
    }
}
