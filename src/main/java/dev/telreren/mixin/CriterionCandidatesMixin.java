/*
 * Wraps the listener map that SimpleCriterionTrigger.trigger gets from PlayerAdvancements and may
 * swap it for a narrower map. A recipe map is narrowed by the trigger's recipe and an inventory
 * map by the changed stack's item. This happens only when the map is of the indexed kind and the
 * trigger exposes the matching context.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.telreren.performance.InventoryCriterionContext;
import dev.telreren.performance.InventoryCriterionMap;
import dev.telreren.performance.RecipeCriterionContext;
import dev.telreren.performance.RecipeCriterionMap;

import java.util.Map;

import net.minecraft.advancements.triggers.SimpleCriterionTrigger;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Hands the running trigger's context to the indexed criterion maps: only their candidates are tested.
@Mixin(SimpleCriterionTrigger.class)
abstract class CriterionCandidatesMixin {
    @ModifyExpressionValue(method = "trigger", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/PlayerAdvancements;getOrCreateTriggerMapForType(Lnet/minecraft/advancements/CriterionTrigger;)Ljava/util/Map;"))
    private Map<?, ?> telreRen$candidates(Map<?, ?> listeners) {
        if (listeners instanceof RecipeCriterionMap map && (Object) this instanceof RecipeCriterionContext trigger) {
            return map.candidates(trigger.telreRen$recipe());
        }
        if (listeners instanceof InventoryCriterionMap map && (Object) this instanceof InventoryCriterionContext trigger) {
            ItemStack changed = trigger.telreRen$changedStack();
            // With no changed stack the key passed is null, leaving that case to
            // InventoryCriterionMap.candidates.
            return map.candidates(changed == null ? null : changed.getItem());
        }
        // Any other pairing of map and trigger gets the fetched map back unchanged.
        return listeners;
    }
}
