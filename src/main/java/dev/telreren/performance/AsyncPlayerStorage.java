/*
 * Only signatures are declared here. Per-player calls take a UUID, queueJson also takes a path and
 * JSON text and returns a boolean, and the remaining calls take no player.
 */
package dev.telreren.performance;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Background player file writes, added to PlayerDataStorage by PlayerDataStorageMixin. */
public interface AsyncPlayerStorage {
    void telreRen$drainWrites();

    void telreRen$flushWrites();

    void telreRen$closeWrites();

    int telreRen$pendingWrites();

    boolean telreRen$playerFilesReady(UUID player);

    void telreRen$flushPlayer(UUID player);

    boolean telreRen$queueJson(UUID player, Path file, String json);

    void telreRen$checkpointPlayer(ServerPlayer player);
}
