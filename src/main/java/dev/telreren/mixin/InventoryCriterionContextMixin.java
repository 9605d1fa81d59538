/*
 * Wraps InventoryChangeTrigger.trigger to publish the changed stack in a ThreadLocal held by the
 * trigger instance. Other code reads it through telreRen$changedStack during the call. When the
 * config option is off, the value is removed, so readers get null. The outer value is restored
 * afterwards, so nested trigger calls on one thread each see their own stack.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.InventoryCriterionContext;

import net.minecraft.advancements.triggers.InventoryChangeTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(InventoryChangeTrigger.class)
abstract class InventoryCriterionContextMixin implements InventoryCriterionContext {
    /**
     * Being a ThreadLocal, calls on different threads never see each other's stack.
     */
    @Unique
    private final ThreadLocal<ItemStack> telreRen$changed = new ThreadLocal<>();

    @Override
    public ItemStack telreRen$changedStack() {
        // Null outside a trigger call and whenever the option is off.
        return telreRen$changed.get();
    }

    // Exposes the changed stack for the duration of this trigger call, restoring any outer value afterwards.
    @WrapMethod(
        method = "trigger(Lnet/minecraft/server/level/ServerPlayer;"
            + "Lnet/minecraft/world/entity/player/Inventory;"
            + "Lnet/minecraft/world/item/ItemStack;)V"
    )
    private void telreRen$context(
        ServerPlayer player, Inventory inventory, ItemStack changed, Operation<Void> original
    ) {
        ItemStack previous = telreRen$changed.get();
        if (TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.get()) {
            telreRen$changed.set(changed);
        } else {
            // Removing rather than keeping the outer value hides any enclosing stack while the
            // option is off.
            telreRen$changed.remove();
        }
        try {
            original.call(player, inventory, changed);
        } finally {
            // A null previous value means nothing was set, so the entry is removed instead of
            // being set to null.
            if (previous == null) {
                telreRen$changed.remove();
            } else {
                telreRen$changed.set(previous);
            }
        }
    }
}
