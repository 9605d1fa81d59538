/*
 * Moves player .dat writes off the server thread. save captures the player's NBT on the server
 * thread and submits the compressed write to a lazily created OrderedPlayerIo keyed by player
 * UUID, then cancels the vanilla write. Advancement and stats JSON arrive through queueJson on the
 * same queue, so all of one player's files share one ordered queue. Loads flush that player's
 * writes first. The AsyncPlayerStorage methods expose flush, drain, close, pending count and
 * readiness to other code. When the feature is off or the queue is closed, pending writes are
 * flushed and vanilla writes synchronously.
 */
package dev.telreren.mixin;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.AsyncPlayerStorage;
import dev.telreren.performance.OrderedPlayerIo;
import dev.telreren.performance.PlayerFileWriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerDataStorage.class)
abstract class PlayerDataStorageMixin implements AsyncPlayerStorage {
    @Shadow @Final private File playerDir;
    @Shadow @Final private static Logger LOGGER;
    /**
     * This stays null until the first save or queueJson with the feature on. Every accessor treats
     * null as having no pending work.
     */
    @Unique private OrderedPlayerIo telreRen$writes;

    @Inject(method = "save",
            at = @At("HEAD"), cancellable = true)
    private void telreRen$snapshot(Player player, CallbackInfo info) {
        // Players that are not ServerPlayer fall through to the vanilla save.
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        MinecraftServer server = serverPlayer.level().getServer();
        // The snapshot reads live entity state, so capturing it from another thread would race
        // with ticking. A wrong-thread call fails instead of writing inconsistent data.
        if (!server.isSameThread()) throw new IllegalStateException("Player data must be captured on the server thread");
        // All pending writes are flushed before returning without cancelling, so vanilla's
        // synchronous write comes after any older queued data and is not overwritten by it.
        if (!TelreRenConfig.ASYNC_PLAYER_FILES.get()
                || telreRen$writes != null && telreRen$writes.closed()) {
            telreRen$flushWrites(); return;
        }
        if (telreRen$writes == null) telreRen$writes = new OrderedPlayerIo();
        try (ProblemReporter.ScopedCollector reporter =
                     new ProblemReporter.ScopedCollector(player.problemPath(), LOGGER)) {
            TagValueOutput output = TagValueOutput.createWithContext(reporter, player.registryAccess());
            player.saveWithoutId(output);
            // The built tag is copied so that the queued write serializes a tag separate from the
            // one buildResult returned.
            CompoundTag snapshot = output.buildResult().copy();
            String id = player.getStringUUID();
            Path directory = playerDir.toPath();
            // sizeInBytes is an int, and it is widened as unsigned so that a value past
            // Integer.MAX_VALUE does not turn negative. The directory and the id string are
            // captured before submit so the queued lambda does not read fields later.
            telreRen$writes.submit(player.getUUID(), Integer.toUnsignedLong(snapshot.sizeInBytes()),
                    () -> PlayerFileWriter.replace(directory, id, temporary ->
                            NbtIo.writeCompressed(snapshot, temporary)),
                    () -> PlayerEvent.SaveToFile.BUS.post(new PlayerEvent.SaveToFile(player, playerDir, id)));
        }
        // The cancel is reached only when submit returns normally. An exception while capturing
        // propagates first and leaves the vanilla save uncancelled.
        info.cancel();
    }

    @Inject(method = "load(Lnet/minecraft/server/players/NameAndId;)Ljava/util/Optional;", at = @At("HEAD"))
    private void telreRen$beforeLoad(NameAndId player, CallbackInfoReturnable<Optional<CompoundTag>> info) {
        // The read must see the latest snapshot, so only this player's queued writes are forced
        // out beforehand.
        if (telreRen$writes != null) telreRen$writes.flush(player.id());
    }

    @Override public void telreRen$drainWrites() { if (telreRen$writes != null) telreRen$writes.drain(); }
    @Override public void telreRen$flushWrites() { if (telreRen$writes != null) telreRen$writes.flush(); }
    @Override public void telreRen$closeWrites() { if (telreRen$writes != null) telreRen$writes.close(); }
    @Override public int telreRen$pendingWrites() { return telreRen$writes == null ? 0 : telreRen$writes.pending(); }
    @Override public boolean telreRen$playerFilesReady(UUID player) {
        // With no queue, nothing can be pending, so files count as ready.
        return telreRen$writes == null || telreRen$writes.ready(player);
    }
    @Override public void telreRen$flushPlayer(UUID player) { if (telreRen$writes != null) telreRen$writes.flush(player); }

    @Override
    public boolean telreRen$queueJson(UUID player, Path file, String json) {
        // The fallback matches save: the player's writes are flushed and false tells the caller to
        // write synchronously itself.
        if (!TelreRenConfig.ASYNC_PLAYER_FILES.get()
                || telreRen$writes != null && telreRen$writes.closed()) {
            telreRen$flushPlayer(player);
            return false;
        }
        if (telreRen$writes == null) telreRen$writes = new OrderedPlayerIo();
        // The weight estimates two bytes per char. A 1,000-char JSON counts as 2,000, and the long
        // literal keeps the product from overflowing int. The previous file is kept beside it as
        // the name plus ".old" (stats.json becomes stats.json.old), and nothing runs on
        // completion.
        telreRen$writes.submit(player, json.length() * 2L,
                () -> PlayerFileWriter.replace(file, file.resolveSibling(file.getFileName() + ".old"),
                        temporary -> Files.writeString(temporary, json, StandardCharsets.UTF_8)),
                () -> { });
        return true;
    }

    @Override
    public void telreRen$checkpointPlayer(ServerPlayer player) {
        // A checkpoint writes synchronously and bypasses the queue. It must run on the server
        // thread for the same reason that save must.
        if (!player.level().getServer().isSameThread()) {
            throw new IllegalStateException("Player checkpoint requires the server thread");
        }
        // The flush must come first. Otherwise an older queued snapshot could land after this
        // direct write and replace it.
        telreRen$flushPlayer(player.getUUID());
        try (ProblemReporter.ScopedCollector reporter =
                     new ProblemReporter.ScopedCollector(player.problemPath(), LOGGER)) {
            TagValueOutput output = TagValueOutput.createWithContext(reporter, player.registryAccess());
            player.saveWithoutId(output);
            // No copy is needed here because the tag is written immediately on this thread.
            CompoundTag snapshot = output.buildResult();
            PlayerFileWriter.replace(playerDir.toPath(), player.getStringUUID(),
                    temporary -> NbtIo.writeCompressed(snapshot, temporary));
        } catch (IOException exception) {
            // The IOException is rethrown unchecked, so the caller learns that the checkpoint did
            // not reach disk.
            throw new IllegalStateException("Could not checkpoint claim payments for "
                    + player.getStringUUID(), exception);
        }
    }
}
