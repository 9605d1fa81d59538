// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.item;

public class ShovelItem extends Item {
    public ShovelItem(Properties properties) { super(properties); }
}
