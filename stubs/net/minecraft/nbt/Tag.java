// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.nbt;

import java.io.*;

public interface Tag {
    byte getId();
    Tag copy();
    void write(DataOutput output) throws IOException;
    int sizeInBytes();
}
