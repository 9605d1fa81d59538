// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.item.enchantment;

/** Loaded ahead of use by the mod's class preparation. */
public class ItemEnchantments {
    public static class Mutable {}
}
