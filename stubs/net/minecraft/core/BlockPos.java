// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.core;

/** Immutable block position (vanilla's Vec3i part folded in), value equality. */
public class BlockPos {
    private int x, y, z;

    public BlockPos(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public static BlockPos containing(double x, double y, double z) { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public static BlockPos containing(Position pos) { return containing(pos.x(), pos.y(), pos.z()); }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
    public BlockPos relative(Direction d) { return offset(d.getStepX(), d.getStepY(), d.getStepZ()); }
    @Override public boolean equals(Object o) { return o instanceof BlockPos p && x == p.x && y == p.y && z == p.z; }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
