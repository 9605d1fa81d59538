/*
 * Inspects each custom click action before the vanilla handler runs and passes the matching ones,
 * together with the sending player, to ClaimVanillaMenus.
 */
package dev.telreren.mixin;

import dev.telreren.server.ClaimVanillaMenus;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands the vanilla dialogs' custom click action to the menus that sent them. */
@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class VanillaMenuActionMixin {
    @Inject(method = "handleCustomClickAction", at = @At("HEAD"))
    private void telreRen$dispatchMenu(ServerboundCustomClickActionPacket packet, CallbackInfo ci) {
        // Only game listeners carry a player, so configuration-phase actions are ignored; the id
        // must equal ACTION and the payload must be a CompoundTag. The callback is not cancelled,
        // so vanilla handling still follows.
        if ((Object) this instanceof ServerGamePacketListenerImpl game && ClaimVanillaMenus.ACTION.equals(packet.id())
                && packet.payload().orElse(null) instanceof CompoundTag tag) ClaimVanillaMenus.dispatch(game.player, tag);
    }
}
