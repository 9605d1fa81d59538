/*
 * Exposes the id of the recipe being unlocked to code running inside
 * RecipeUnlockedTrigger.trigger, through a per-thread value read by telreRen$recipe. The wrapper
 * sets the value for the duration of the original call and restores the previous value afterwards.
 * Nested triggers on the same thread therefore each see their own recipe, and the outer trigger's
 * recipe is back in place once they return.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.RecipeCriterionContext;

import net.minecraft.advancements.triggers.RecipeUnlockedTrigger;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(RecipeUnlockedTrigger.class)
abstract class RecipeCriterionContextMixin implements RecipeCriterionContext {
    /**
     * The value is per thread, so triggers running on different threads never see each other's
     * recipe. It reads null outside a trigger or while the optimization is off.
     */
    @Unique private final ThreadLocal<ResourceKey<Recipe<?>>> telreRen$recipe = new ThreadLocal<>();

    @Override public ResourceKey<Recipe<?>> telreRen$recipe() { return telreRen$recipe.get(); }

    @WrapMethod(method = "trigger(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/item/crafting/RecipeHolder;)V")
    private void telreRen$context(ServerPlayer player,
                                     RecipeHolder<?> recipe,
                                     Operation<Void> original) {
        ResourceKey<Recipe<?>> previous = telreRen$recipe.get();
        if (TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.get()) {
            telreRen$recipe.set(recipe.id());
        } else {
            // With the flag off, readers see null even inside a nested call whose outer call set a
            // recipe.
            telreRen$recipe.remove();
        }
        try {
            original.call(player, recipe);
        } finally {
            // Restoring in finally keeps the outer value correct even when the original call
            // throws. A null previous value is removed rather than stored.
            if (previous == null) telreRen$recipe.remove();
            else telreRen$recipe.set(previous);
        }
    }
}
