// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.item;

public class AxeItem extends Item {
    public AxeItem(Properties properties) { super(properties); }
}
