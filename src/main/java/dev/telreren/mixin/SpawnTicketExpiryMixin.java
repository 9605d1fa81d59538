/*
 * Spreads the removal of expired player spawn tickets over several purges instead of dropping them
 * all at once. Each purge wraps the removal predicate. Other ticket types follow the original
 * result, live spawn tickets are reported to the budget as renewed, and expired ones are removed
 * only when the budget allows; otherwise they stay for a later purge. The budget is reset when the
 * setting is off and when tickets are deactivated on closing.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.ExpiryBudget;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;

import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.TicketStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TicketStorage.class)
abstract class SpawnTicketExpiryMixin {
    @Unique private final ExpiryBudget<Ticket> telreRen$spawnExpiry =
            new ExpiryBudget<>(2, 20, 256);

    @WrapOperation(method = "purgeStaleTickets", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/TicketStorage;removeTicketIf(Lnet/minecraft/world/level/TicketStorage$TicketPredicate;Lit/unimi/dsi/fastutil/longs/Long2ObjectOpenHashMap;)V"))
    private void telreRen$spreadExpiredSpawns(TicketStorage storage, TicketStorage.TicketPredicate predicate,
            Long2ObjectOpenHashMap<List<Ticket>> removed, Operation<Void> original) {
        // Clearing the budget here keeps stale per-ticket state from carrying over if the setting
        // is turned back on.
        if (!TelreRenConfig.SMOOTH_SPAWN_TICKET_EXPIRY.get()) {
            telreRen$spawnExpiry.clear();
            original.call(storage, predicate, removed);
            return;
        }

        // beginTick and endTick bracket each scan, with endTick in finally so a removal that
        // throws still closes the tick.
        telreRen$spawnExpiry.beginTick();
        try {
            // Expired spawn tickets are removed only as the per-tick budget allows.
            original.call(storage, (TicketStorage.TicketPredicate) (ticket, position) -> {
                boolean expired = predicate.test(ticket, position);
                if (ticket.getType() != TicketType.PLAYER_SPAWN) return expired;
                if (!expired) {
                    telreRen$spawnExpiry.renewed(ticket);
                    return false;
                }
                return telreRen$spawnExpiry.mayExpire(ticket);
            }, removed);
        } finally {
            telreRen$spawnExpiry.endTick();
        }
    }

    @Inject(method = "deactivateTicketsOnClosing", at = @At("HEAD"))
    private void telreRen$clearOnClose(CallbackInfo ci) {
        telreRen$spawnExpiry.clear();
    }
}
