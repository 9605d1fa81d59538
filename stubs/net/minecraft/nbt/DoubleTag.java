// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.nbt;

import java.io.*;

public record DoubleTag(double value) implements NumericTag {
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }
    public byte getId() { return 6; }
    public void write(DataOutput output) throws IOException { output.writeDouble(value); }
    public int sizeInBytes() { return 16; }
    public Number box() { return value; }
}
