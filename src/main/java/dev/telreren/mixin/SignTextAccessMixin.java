/*
 * Blocks sign text edits by server players who lack the signs permission for the claim at the
 * sign's position. The check runs before updateSignText. On refusal the edit is cancelled, the
 * player's edit lock is released if they held it, and the sign's current data is sent back.
 */
package dev.telreren.mixin;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.claim.ClaimPermission;

import java.util.List;

import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.FilteredText;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.SignBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SignBlockEntity.class)
abstract class SignTextAccessMixin {
    @Inject(method = "updateSignText(Lnet/minecraft/world/entity/player/Player;ZLjava/util/List;)V",
            at = @At("HEAD"), cancellable = true)
    private void telreRen$authorizeText(Player actor, boolean front, List<FilteredText> lines,
            CallbackInfo ci) {
        SignBlockEntity sign = (SignBlockEntity) (Object) this;
        // Client-side players, levels that are not server levels, and players who hold the
        // permission all fall through to the normal update.
        if (!(actor instanceof ServerPlayer player) || !(sign.getLevel() instanceof ServerLevel level)
                || ClaimAccessApi.may(player, level, sign.getBlockPos(), ClaimPermission.SIGNS)) {
            return;
        }

        // The lock is released only when this player holds it, so a different editor keeps their
        // lock.
        if (player.getUUID().equals(sign.getPlayerWhoMayEdit())) {
            sign.setAllowedPlayerEditor(null);
        }
        // Resend the current text so the client drops its rejected edit.
        ClientboundBlockEntityDataPacket packet = sign.getUpdatePacket();
        if (packet != null && player.connection != null) player.connection.send(packet);
        ci.cancel();
    }
}
