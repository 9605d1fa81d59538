/*
 * Redirects the randomTeleport call inside TeleportRandomlyConsumeEffect.apply. When a server
 * player eats chorus fruit on a server level, the teleport goes ahead only if CHORUS_FRUIT is
 * allowed at the current position and at the target, and ENTER is allowed at the target. Every
 * other case calls randomTeleport unchanged.
 */
package dev.telreren.mixin;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.claim.ClaimPermission;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.consume_effects.TeleportRandomlyConsumeEffect;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// Chorus fruit teleports are not block or inventory interactions, so each teleport
// attempt is checked against the claims at the player's position and at the target.
@Mixin(TeleportRandomlyConsumeEffect.class)
abstract class ChorusFruitAccessMixin {
    @Redirect(
        method = "apply",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;randomTeleport(DDDZ)Z")
    )
    private boolean telreRen$teleport(
        LivingEntity entity, double x, double y, double z, boolean emitParticles,
        Level level, ItemStack stack, LivingEntity consumer
    ) {
        // Other items that use this effect are not checked.
        if (stack.is(Items.CHORUS_FRUIT)
            && entity instanceof ServerPlayer player
            && level instanceof ServerLevel serverLevel) {
            // Coordinates are floored to the block that contains the target point.
            BlockPos destination = BlockPos.containing(x, y, z);
            // The checks short-circuit left to right, so the first denial ends the evaluation.
            if (!ClaimAccessApi.may(player, serverLevel, player.blockPosition(), ClaimPermission.CHORUS_FRUIT)
                || !ClaimAccessApi.may(player, serverLevel, destination, ClaimPermission.CHORUS_FRUIT)
                || !ClaimAccessApi.may(player, serverLevel, destination, ClaimPermission.ENTER)) {
                // A denied attempt counts as a failed teleport.
                return false;
            }
        }
        return entity.randomTeleport(x, y, z, emitParticles);
    }
}
