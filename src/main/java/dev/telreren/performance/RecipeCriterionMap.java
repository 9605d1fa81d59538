/*
 * Specializes a candidate map keyed by player advancement trigger keys that holds recipe-unlocked
 * trigger conditions, filtered against a recipe key by the possible predicate.
 */
package dev.telreren.performance;

import net.minecraft.advancements.triggers.RecipeUnlockedTrigger;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.item.crafting.Recipe;

public final class RecipeCriterionMap extends CandidateMap<PlayerAdvancements.TriggerInstanceKey, RecipeUnlockedTrigger.TriggerInstance, ResourceKey<Recipe<?>>> {
    public RecipeCriterionMap() {
        super(16, RecipeCriterionMap::possible);
    }

    /**
     * A condition is a candidate only when its recipe key equals the given recipe key exactly.
     */
    private static boolean possible(RecipeUnlockedTrigger.TriggerInstance condition, ResourceKey<Recipe<?>> recipe) {
        return condition.recipe().equals(recipe);
    }
}
