// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.storage.loot;

/** Loaded ahead of use by the mod's class preparation. */
public class LootParams {
    public static class Builder {}
}
