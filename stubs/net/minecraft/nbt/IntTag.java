// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.nbt;

import java.io.*;

public record IntTag(int value) implements NumericTag {
    public static IntTag valueOf(int value) { return new IntTag(value); }
    public byte getId() { return 3; }
    public void write(DataOutput output) throws IOException { output.writeInt(value); }
    public int sizeInBytes() { return 12; }
    public Number box() { return value; }
}
