package dev.telreren.performance;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.Recipe;

/** The recipe unlocked by the running recipe trigger, or null. */
public interface RecipeCriterionContext {
    ResourceKey<Recipe<?>> telreRen$recipe();
}
