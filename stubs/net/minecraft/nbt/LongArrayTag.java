// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.nbt;

import java.io.*;
import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) { this.data = data; }
    public long[] getAsLongArray() { return data; }
    public byte getId() { return 12; }
    public LongArrayTag copy() { return new LongArrayTag(data.clone()); }
    public void write(DataOutput output) throws IOException { output.writeInt(data.length); for (long v : data) output.writeLong(v); }
    public int sizeInBytes() { return 24 + 8 * data.length; }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(data, t.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
