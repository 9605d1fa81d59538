/*
 * Connects each stats counter to its player's write queue. During construction, the player UUID is
 * parsed from the stats file name, and that player's pending writes are flushed before vanilla
 * checks for and reads the file. Later saves are serialized to JSON and queued instead of written
 * synchronously. A counter whose file name does not parse as a UUID keeps no storage and always
 * saves through vanilla.
 */
package dev.telreren.mixin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.AsyncPlayerStorage;

import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.ServerStatsCounter;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerStatsCounter.class)
abstract class PlayerStatsStorageMixin {
    @Shadow @Final private Path file;
    @Shadow @Final private static Gson GSON;
    /**
     * Both fields stay null when the file name cannot be parsed, because the UUID is parsed before
     * storage is assigned. save only checks storage.
     */
    @Unique private AsyncPlayerStorage telreRen$storage;
    @Unique private UUID telreRen$player;

    @Shadow protected abstract JsonElement toJson();

    @WrapOperation(method = "<init>",
                   at = @At(value = "INVOKE",
                            target = "Ljava/nio/file/Files;isRegularFile(Ljava/nio/file/Path;[Ljava/nio/file/LinkOption;)Z"))
    private boolean telreRen$beforeRead(Path checked, LinkOption[] options,
                                           Operation<Boolean> original,
                                           MinecraftServer server, Path path) {
        try {
            String name = path.getFileName().toString();
            // For "<uuid>.json", the text before the last dot is parsed. A name with no dot gives
            // lastIndexOf -1, so substring throws IndexOutOfBoundsException. A non-UUID stem
            // throws IllegalArgumentException. Both are swallowed.
            telreRen$player = UUID.fromString(name.substring(0, name.lastIndexOf('.')));
            telreRen$storage = (AsyncPlayerStorage) server.getPlayerList().getPlayerIo();
            telreRen$storage.telreRen$flushPlayer(telreRen$player);
        } catch (IllegalArgumentException | IndexOutOfBoundsException ignored) { }
        // The existence check still runs, and it runs after the flush, so it sees a file that the
        // queue has just written.
        return original.call(checked, options);
    }

    @Inject(method = "save", at = @At("HEAD"), cancellable = true)
    private void telreRen$saveSnapshot(CallbackInfo info) {
        if (telreRen$storage == null) return;
        // With async off, the queue is flushed and vanilla writes, so an older queued copy cannot
        // overwrite the fresh file.
        if (!TelreRenConfig.ASYNC_PLAYER_FILES.get()) {
            telreRen$storage.telreRen$flushPlayer(telreRen$player);
            return;
        }
        // toJson and Gson run on the calling thread, so the queued string is a fixed snapshot. On
        // false, vanilla saves as usual.
        if (telreRen$storage.telreRen$queueJson(telreRen$player, file, GSON.toJson(toJson()))) {
            info.cancel();
        }
    }
}
