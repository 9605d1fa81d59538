/*
 * Replaces the per-trigger listener container that PlayerAdvancements builds for the
 * inventory-changed and recipe-unlocked triggers with InventoryCriterionMap and RecipeCriterionMap
 * while OPTIMIZE_INVENTORY_CRITERIA is on. Every other trigger type, and every type while the flag
 * is off, keeps the vanilla factory.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.InventoryCriterionMap;
import dev.telreren.performance.RecipeCriterionMap;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.server.PlayerAdvancements;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(PlayerAdvancements.class)
abstract class InventoryCriterionIndexMixin {
    @WrapOperation(method = "getOrCreateTriggerMapForType",
                   at = @At(value = "INVOKE",
                            target = "Ljava/util/Map;computeIfAbsent(Ljava/lang/Object;Ljava/util/function/Function;)Ljava/lang/Object;"))
    private Object telreRen$index(Map<Object, Object> maps,
                                     Object type,
                                     Function<Object, Object> factory,
                                     Operation<Object> original) {
        // Only the factory argument is swapped and computeIfAbsent still runs, so an entry that
        // already exists is returned as is and the replacement map is only built for a type's
        // first lookup. A flag change therefore affects only maps created afterwards.
        if (!TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.get()) return original.call(maps, type, factory);
        // The trigger is matched by reference against the CriteriaTriggers constants, not by
        // equals.
        if (type == CriteriaTriggers.INVENTORY_CHANGED) {
            return original.call(maps, type, (Function<Object, Object>) ignored -> new InventoryCriterionMap());
        }
        if (type == CriteriaTriggers.RECIPE_UNLOCKED) {
            return original.call(maps, type, (Function<Object, Object>) ignored -> new RecipeCriterionMap());
        }
        return original.call(maps, type, factory);
    }
}
