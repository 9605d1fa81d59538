// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.nbt;

import java.io.*;

public record ShortTag(short value) implements NumericTag {
    public static ShortTag valueOf(short value) { return new ShortTag(value); }
    public byte getId() { return 2; }
    public void write(DataOutput output) throws IOException { output.writeShort(value); }
    public int sizeInBytes() { return 10; }
    public Number box() { return value; }
}
