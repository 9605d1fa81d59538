// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid() {}, WATER = new Fluid() {}, LAVA = new Fluid() {};

    private Fluids() {}
}
