/*
 * Tracks which server saves are routine autosaves and diverts parts of them to deferred work. The
 * autoSave wrapper marks its saveEverything call as automatic. The saveEverything wrapper turns
 * that mark into a world-level flag unless flush or force is set, and saveAllChunks counts its own
 * nesting depth. While the flag holds at depth 1, player data is queued for incremental saving,
 * world metadata goes through the async storage path, and each dimension save records its level so
 * telreRen$takeAutomaticChunkSave can claim it once. Every marker is restored in a finally block,
 * and pending world writes are drained after every server tick.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.AsyncWorldStorage;
import dev.telreren.performance.IncrementalPlayerAutosave;
import dev.telreren.performance.WorldAutosaveContext;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
abstract class ServerAutosaveMixin implements WorldAutosaveContext {
    @Shadow @Final protected LevelStorageSource.LevelStorageAccess storageSource;
    /**
     * Set only while the saveEverything call issued by autoSave runs, and cleared as soon as the
     * player-save step reads it.
     */
    @Unique private boolean telreRen$automaticSave;
    /**
     * True while the current saveEverything came from an autosave with neither flush nor force; it
     * is saved and restored so nested calls cannot leak it.
     */
    @Unique private boolean telreRen$worldAutomatic;
    /**
     * Nesting count of saveAllChunks; only depth 1, the outermost call, is treated as automatic.
     */
    @Unique private int telreRen$worldSaveDepth;
    /**
     * The level whose save is in progress under automatic conditions, or null; the first matching
     * claim clears it.
     */
    @Unique private ServerLevel telreRen$automaticLevel;

    // Consumes the automatic-save marker for the given level, so it is reported at most once.
    @Override
    public boolean telreRen$takeAutomaticChunkSave(ServerLevel level) {
        // A nested saveAllChunks at depth 2, or a different level, returns false and leaves the
        // marker in place for the matching caller.
        if (!telreRen$worldAutomatic || telreRen$worldSaveDepth != 1
                || telreRen$automaticLevel != level) return false;
        telreRen$automaticLevel = null;
        return true;
    }

    @Inject(method = "tickServer", at = @At("RETURN"))
    private void telreRen$reportWriteFailures(CallbackInfo ci) {
        ((AsyncWorldStorage) storageSource).telreRen$drainWorldWrites();
    }

    @WrapMethod(method = "saveEverything")
    private boolean telreRen$saveContext(boolean silent, boolean flush, boolean force,
            Operation<Boolean> original) {
        boolean previous = telreRen$worldAutomatic;
        // Computed at entry, before any inner step can clear telreRen$automaticSave, so the world
        // saves made later in this call still see it.
        telreRen$worldAutomatic = telreRen$automaticSave && !flush && !force;
        try {
            return original.call(silent, flush, force);
        } finally {
            telreRen$worldAutomatic = previous;
        }
    }

    @WrapMethod(method = "saveAllChunks")
    private boolean telreRen$worldDepth(boolean silent, boolean flush, boolean force,
            Operation<Boolean> original) {
        telreRen$worldSaveDepth++;
        try {
            return original.call(silent, flush, force);
        } finally {
            telreRen$worldSaveDepth--;
        }
    }

    @WrapOperation(method = "saveAllChunks", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;save(Lnet/minecraft/util/ProgressListener;ZZ)V"))
    private void telreRen$dimensionContext(ServerLevel level, ProgressListener progress,
            boolean flush, boolean noSave, Operation<Void> original) {
        ServerLevel previous = telreRen$automaticLevel;
        // Example: an automatic save at depth 1 with flush and noSave both false records this
        // level, while flush true records null.
        telreRen$automaticLevel = telreRen$worldAutomatic
                && telreRen$worldSaveDepth == 1 && !flush && !noSave ? level : null;
        try {
            original.call(level, progress, flush, noSave);
        } finally {
            telreRen$automaticLevel = previous;
        }
    }

    @WrapOperation(method = "saveAllChunks", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/storage/LevelStorageSource$LevelStorageAccess;saveDataTag(Lnet/minecraft/world/level/storage/WorldData;Ljava/util/UUID;)V"))
    private void telreRen$worldSnapshot(LevelStorageSource.LevelStorageAccess storage, WorldData data,
            UUID singleplayer, Operation<Void> original, boolean silent, boolean flush, boolean force) {
        // flush and force here are the arguments of the enclosing saveAllChunks call, not of
        // saveEverything.
        if (telreRen$worldAutomatic && telreRen$worldSaveDepth == 1 && !flush && !force
                && TelreRenConfig.ASYNC_WORLD_METADATA.get()) {
            ((AsyncWorldStorage) storage).telreRen$saveAutomatic(data, singleplayer);
        } else {
            original.call(storage, data, singleplayer);
        }
    }

    @WrapOperation(method = "autoSave", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/MinecraftServer;saveEverything(ZZZ)Z"))
    private boolean telreRen$automaticContext(MinecraftServer server, boolean silent, boolean flush,
            boolean force, Operation<Boolean> original) {
        boolean previous = telreRen$automaticSave;
        telreRen$automaticSave = true;
        try {
            return original.call(server, silent, flush, force);
        } finally {
            telreRen$automaticSave = previous;
        }
    }

    @WrapOperation(method = "saveEverything", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/players/PlayerList;saveAll()V"))
    private void telreRen$spreadPlayers(PlayerList players, Operation<Void> original,
            boolean silent, boolean flush, boolean force) {
        boolean automatic = telreRen$automaticSave;
        // Cleared as it is read, so any later saveEverything inside the same autosave call starts
        // out non-automatic.
        telreRen$automaticSave = false;
        // An explicit flush or force, or the setting being off, falls back to saving all players
        // at once.
        if (!automatic || flush || force || !TelreRenConfig.SMOOTH_PLAYER_AUTOSAVES.get()) {
            original.call(players);
            return;
        }
        ((IncrementalPlayerAutosave) players).telreRen$queueAutosave();
    }
}
