/*
 * Consults the FIRE_SPREAD claim rule at the block position from two head injections into
 * FireBlock. When the rule is denied, checkBurnOut is cancelled for that block, and the ignite
 * odds for that block become 0, so fire does not choose it.
 */
package dev.telreren.mixin;

import dev.telreren.claim.ClaimRule;
import dev.telreren.protection.ClaimProtectionHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.FireBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FireBlock.class)
abstract class FireMixin {
    @Inject(
        method = "checkBurnOut",
        at = @At("HEAD"),
        cancellable = true
    )
    private void telreRen$burn(
        Level level, BlockPos pos, int chance, RandomSource random, int age, Direction face,
        CallbackInfo callback
    ) {
        // A denied rule skips the whole vanilla burn-out step for this block.
        if (!ClaimProtectionHooks.rule(level, pos, ClaimRule.FIRE_SPREAD)) {
            callback.cancel();
        }
    }

    @Inject(
        method = "getIgniteOdds(Lnet/minecraft/world/level/LevelReader;Lnet/minecraft/core/BlockPos;)I",
        at = @At("HEAD"),
        cancellable = true
    )
    private void telreRen$spread(
        LevelReader reader, BlockPos pos, CallbackInfoReturnable<Integer> callback
    ) {
        // Only a Level can be queried, so other LevelReader implementations keep the vanilla odds.
        if (reader instanceof Level level
            && !ClaimProtectionHooks.rule(level, pos, ClaimRule.FIRE_SPREAD)) {
            callback.setReturnValue(0);
        }
    }
}
