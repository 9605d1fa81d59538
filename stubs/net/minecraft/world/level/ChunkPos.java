// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }

    public static long pack(int x, int z) { return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32; }
    public long pack() { return pack(x, z); }
    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
