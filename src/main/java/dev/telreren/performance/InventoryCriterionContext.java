package dev.telreren.performance;

import net.minecraft.world.item.ItemStack;

/** The stack changed by the running inventory trigger, or null. */
public interface InventoryCriterionContext {
    ItemStack telreRen$changedStack();
}
