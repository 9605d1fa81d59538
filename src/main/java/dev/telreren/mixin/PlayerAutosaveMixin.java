/*
 * Spreads player autosaves across ticks. queueAutosave records every online player's UUID, and
 * each tickAutosave saves the oldest one still in the set. A direct save of a player removes that
 * player from the set, and saveAll clears it, so nobody is saved twice in one round. When saveAll
 * and removeAll finish, queued asynchronous file writes are flushed before the call returns.
 */
package dev.telreren.mixin;

import dev.telreren.performance.AsyncPlayerStorage;
import dev.telreren.performance.IncrementalPlayerAutosave;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerList.class)
abstract class PlayerAutosaveMixin implements IncrementalPlayerAutosave {
    @Shadow @Final private List<ServerPlayer> players;
    @Shadow public abstract ServerPlayer getPlayer(UUID playerId);
    @Shadow protected abstract void save(ServerPlayer player);
    /**
     * Insertion order sets the save order, and a repeated queueAutosave adds no duplicates. For
     * example, queueing three players twice still leaves three entries, which take three ticks to
     * drain.
     */
    @Unique private final LinkedHashSet<UUID> telreRen$autosaves = new LinkedHashSet<>();

    @Override public void telreRen$queueAutosave() { for (ServerPlayer player : players) telreRen$autosaves.add(player.getUUID()); }
    @Override public int telreRen$pendingAutosaves() { return telreRen$autosaves.size(); }
    @Override public void telreRen$tickAutosave() {
        if (telreRen$autosaves.isEmpty()) return;
        // The UUID is removed before the lookup. A player who logged off since queueing gets a
        // null from getPlayer and is skipped without a save, so the entry is not retried.
        ServerPlayer player = getPlayer(telreRen$autosaves.removeFirst());
        if (player != null) save(player);
    }

    @Inject(method = "save", at = @At("HEAD"))
    private void telreRen$discardRedundantSave(ServerPlayer player, CallbackInfo info) {
        // This also runs for saves started by tickAutosave itself, where the UUID has already been
        // removed, so the removal does nothing there.
        telreRen$autosaves.remove(player.getUUID());
    }

    @Inject(method = "saveAll", at = @At("HEAD"))
    private void telreRen$fullSave(CallbackInfo info) { telreRen$autosaves.clear(); }

    @Inject(method = "saveAll", at = @At("RETURN"))
    private void telreRen$finishFullSave(CallbackInfo info) {
        ((AsyncPlayerStorage) ((PlayerList) (Object) this).getPlayerIo()).telreRen$flushWrites();
    }

    @Inject(method = "removeAll", at = @At("RETURN"))
    private void telreRen$finishDisconnects(CallbackInfo info) {
        ((AsyncPlayerStorage) ((PlayerList) (Object) this).getPlayerIo()).telreRen$flushWrites();
    }
}
