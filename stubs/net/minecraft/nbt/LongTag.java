// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.nbt;

import java.io.*;

public record LongTag(long value) implements NumericTag {
    public static LongTag valueOf(long value) { return new LongTag(value); }
    public byte getId() { return 4; }
    public void write(DataOutput output) throws IOException { output.writeLong(value); }
    public int sizeInBytes() { return 16; }
    public Number box() { return value; }
}
