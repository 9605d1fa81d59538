/*
 * Blocks item drops by a server player at a position where claim protection denies ITEM_DROP. The
 * stack is passed to the claim safety's returnItems instead, and drop returns null, so no item
 * entity is spawned.
 */
package dev.telreren.mixin;

import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.protection.ClaimProtectionHooks;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
abstract class PlayerItemReturnMixin {
    @Inject(method = "drop(Lnet/minecraft/world/item/ItemStack;ZZ)Lnet/minecraft/world/entity/item/ItemEntity;",
            at = @At("HEAD"), cancellable = true)
    private void telreRen$returnForbiddenDrop(ItemStack stack,
                                                 boolean random,
                                                 boolean retainOwnership,
                                                 CallbackInfoReturnable<ItemEntity> info) {
        if (!(((Object) this) instanceof ServerPlayer player)) return;
        // Dead players and empty stacks keep vanilla behaviour and skip the claim lookup.
        if (!player.isAlive() || stack.isEmpty()) return;
        if (ClaimProtectionHooks.access(player, player.level(), player.blockPosition(), ClaimPermission.ITEM_DROP)) {
            return;
        }
        ClaimManager.get(player.level().getServer()).safety().returnItems(player, stack);
        // Callers get the same null result as when no entity was dropped.
        info.setReturnValue(null);
    }
}
