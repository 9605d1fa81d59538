// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.phys;

public abstract class HitResult {
    public enum Type { MISS, BLOCK, ENTITY }
}
