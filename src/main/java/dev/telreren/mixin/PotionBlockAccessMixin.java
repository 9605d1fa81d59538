/*
 * Stops a thrown potion from putting out fire at a block when claim protection denies the
 * projectile TOOLS access there. Allowed positions run the vanilla dowseFire unchanged.
 */
package dev.telreren.mixin;

import dev.telreren.claim.ClaimPermission;
import dev.telreren.protection.ClaimProtectionHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractThrownPotion.class)
abstract class PotionBlockAccessMixin {
    @Inject(method = "dowseFire", at = @At("HEAD"), cancellable = true)
    private void telreRen$douse(BlockPos pos, CallbackInfo info) {
        AbstractThrownPotion potion = (AbstractThrownPotion) (Object) this;
        // Cancelling at HEAD skips the whole douse for this position, so any fire there is left as
        // it was.
        if (!ClaimProtectionHooks.projectileBlockAccess(potion, potion.level(), pos, ClaimPermission.TOOLS)) {
            info.cancel();
        }
    }
}
