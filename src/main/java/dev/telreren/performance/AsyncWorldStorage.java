package dev.telreren.performance;

import java.util.UUID;

import net.minecraft.world.level.storage.WorldData;

/** Background level.dat writes of automatic saves, added to LevelStorageAccess by WorldMetadataStorageMixin. */
public interface AsyncWorldStorage {
    void telreRen$drainWorldWrites();

    void telreRen$saveAutomatic(WorldData data, UUID singleplayer);
}
