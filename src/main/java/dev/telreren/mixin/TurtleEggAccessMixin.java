/*
 * Stops server players from trampling turtle eggs where their claim permissions deny breaking. The
 * check runs at the start of destroyEgg and cancels it; other entities and non-server levels are
 * unaffected.
 */
package dev.telreren.mixin;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.claim.ClaimPermission;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.TurtleEggBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TurtleEggBlock.class)
abstract class TurtleEggAccessMixin {
    @Inject(method = "destroyEgg", at = @At("HEAD"), cancellable = true)
    private void telreRen$trample(Level level, BlockState state, BlockPos pos,
            Entity entity, int chance, CallbackInfo ci) {
        // Only the permission check decides, and the chance argument is not consulted, so a
        // refused player cannot break the egg on any roll.
        if (level instanceof ServerLevel serverLevel && entity instanceof ServerPlayer player
                && !ClaimAccessApi.may(player, serverLevel, pos, ClaimPermission.BREAK)) ci.cancel();
    }
}
