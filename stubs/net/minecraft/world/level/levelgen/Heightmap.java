// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {}

    public enum Types { WORLD_SURFACE }
}
