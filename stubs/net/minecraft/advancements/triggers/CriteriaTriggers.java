// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.advancements.triggers;

public final class CriteriaTriggers {
    public static final InventoryChangeTrigger INVENTORY_CHANGED = new InventoryChangeTrigger();
    public static final RecipeUnlockedTrigger RECIPE_UNLOCKED = new RecipeUnlockedTrigger();

    private CriteriaTriggers() {}
}
