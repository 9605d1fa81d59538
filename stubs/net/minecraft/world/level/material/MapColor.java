// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.material;

/** Vanilla's map colours (RGB) of the stand-in blocks. */
public final class MapColor {
    public static final MapColor NONE = new MapColor(0), GRASS = new MapColor(0x7FB238), FIRE = new MapColor(0xFF0000),
        PLANT = new MapColor(0x007C00), DIRT = new MapColor(0x976D4D), STONE = new MapColor(0x707070),
        WATER = new MapColor(0x4040FF), WOOD = new MapColor(0x8F7748);
    public final int col;

    private MapColor(int col) { this.col = col; }
}
