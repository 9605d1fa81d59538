// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.nbt;

import java.io.*;
import java.util.Arrays;

public final class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) { this.data = data; }
    public int[] getAsIntArray() { return data; }
    public byte getId() { return 11; }
    public IntArrayTag copy() { return new IntArrayTag(data.clone()); }
    public void write(DataOutput output) throws IOException { output.writeInt(data.length); for (int v : data) output.writeInt(v); }
    public int sizeInBytes() { return 24 + 4 * data.length; }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(data, t.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
