// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.nbt;

import java.io.*;

public record ByteTag(byte value) implements NumericTag {
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }
    public static ByteTag valueOf(boolean value) { return new ByteTag((byte) (value ? 1 : 0)); }
    public byte getId() { return 1; }
    public void write(DataOutput output) throws IOException { output.writeByte(value); }
    public int sizeInBytes() { return 9; }
    public Number box() { return value; }
}
