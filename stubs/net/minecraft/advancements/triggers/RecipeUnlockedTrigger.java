// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.advancements.triggers;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public class RecipeUnlockedTrigger extends SimpleCriterionTrigger<RecipeUnlockedTrigger.TriggerInstance> {
    public void trigger(ServerPlayer player, RecipeHolder<?> recipe) {
        trigger(player, instance -> instance.recipe().equals(recipe.id()));
    }

    public record TriggerInstance(ResourceKey<Recipe<?>> recipe) {
    }
}
