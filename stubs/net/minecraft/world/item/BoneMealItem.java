// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.item;

public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) { super(properties); }
}
