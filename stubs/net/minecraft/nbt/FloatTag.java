// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.nbt;

import java.io.*;

public record FloatTag(float value) implements NumericTag {
    public static FloatTag valueOf(float value) { return new FloatTag(value); }
    public byte getId() { return 5; }
    public void write(DataOutput output) throws IOException { output.writeFloat(value); }
    public int sizeInBytes() { return 12; }
    public Number box() { return value; }
}
