/*
 * Sends advancement JSON saves through the player storage's ordered write queue, and makes loads
 * wait for that player's pending writes. Before a read, load flushes the player's queued writes so
 * the file on disk is current. On save, just before the directory-creation call, the JSON tree
 * that vanilla has already built is serialized with the shared Gson and queued. If queueing
 * succeeds, the vanilla synchronous write is cancelled. If it fails, vanilla writes the file
 * itself once the player's queue has been flushed.
 */
package dev.telreren.mixin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.llamalad7.mixinextras.sugar.Local;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.AsyncPlayerStorage;

import java.nio.file.Path;

import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerAdvancements.class)
abstract class PlayerAdvancementStorageMixin {
    @Shadow @Final private static Gson GSON;
    @Shadow @Final private PlayerList playerList;
    @Shadow @Final private Path playerSavePath;
    @Shadow private ServerPlayer player;

    /**
     * The flush runs whether or not async files are enabled, because writes queued earlier may
     * still be pending after the flag is turned off.
     */
    @Inject(method = "load", at = @At("HEAD"))
    private void telreRen$beforeRead(ServerAdvancementManager manager, CallbackInfo info) {
        ((AsyncPlayerStorage) playerList.getPlayerIo()).telreRen$flushPlayer(player.getUUID());
    }

    @Inject(method = "save",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/util/FileUtil;createDirectoriesSafe(Ljava/nio/file/Path;)V"),
            cancellable = true)
    private void telreRen$saveSnapshot(CallbackInfo info, @Local JsonElement json) {
        AsyncPlayerStorage storage = (AsyncPlayerStorage) playerList.getPlayerIo();
        // With async off, the player's queued writes are flushed first so that an older queued
        // copy cannot land after vanilla's synchronous write and replace it.
        if (!TelreRenConfig.ASYNC_PLAYER_FILES.get()) {
            storage.telreRen$flushPlayer(player.getUUID());
            return;
        }
        // The JSON text is produced here on the calling thread, so the queued write holds a fixed
        // string. When queueJson returns false (feature off or queue closed), the call is not
        // cancelled and vanilla writes synchronously.
        if (storage.telreRen$queueJson(player.getUUID(), playerSavePath, GSON.toJson(json))) info.cancel();
    }
}
