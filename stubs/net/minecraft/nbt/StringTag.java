// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.nbt;

import java.io.*;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) { return new StringTag(value); }
    public byte getId() { return 8; }
    public StringTag copy() { return this; }
    public void write(DataOutput output) throws IOException { output.writeUTF(value); }
    public int sizeInBytes() { return 36 + 2 * value.length(); }
}
