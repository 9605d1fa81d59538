// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.nbt;

import java.io.*;
import java.util.Arrays;

public final class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }
    public byte[] getAsByteArray() { return data; }
    public byte getId() { return 7; }
    public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }
    public void write(DataOutput output) throws IOException { output.writeInt(data.length); output.write(data); }
    public int sizeInBytes() { return 24 + 1 * data.length; }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(data, t.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
