// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.item;

public class HoeItem extends Item {
    public HoeItem(Properties properties) { super(properties); }
}
