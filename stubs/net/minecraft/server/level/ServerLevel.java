// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.SavedDataStorage;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dimensionFolder) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, dimensionFolder);
    }

    public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public SavedDataStorage getDataStorage() { return chunkSource.getDataStorage(); }
    public List<ServerPlayer> players() { return players; }
    /**
     * The spawn is fixed at 0, 64, 0 here, whereas Minecraft reads it from the level's saved data.
     */
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, 64, 0); }

    /**
     * Only the chunk source ticks here, whereas Minecraft's level tick also runs time, weather,
     * scheduled block ticks and entities.
     */
    public void tick(BooleanSupplier haveTime) { chunkSource.tick(haveTime); }

    /** A changed block marks its loaded chunk for saving. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!super.setBlock(pos, state, flags)) return false;
        LevelChunk chunk = chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk != null) chunk.markUnsaved();
        return true;
    }

    public void explode(Entity source, double x, double y, double z, float radius, Level.ExplosionInteraction interaction) {
        new ServerExplosion(this, source, new Vec3(x, y, z), radius, interaction != Level.ExplosionInteraction.NONE).explode();
    }

    public void addNewPlayer(ServerPlayer player) { addPlayer(player); }
    public void addDuringTeleport(ServerPlayer player) { addPlayer(player); }
    public void addRespawnedPlayer(ServerPlayer player) { addPlayer(player); }

    private void addPlayer(ServerPlayer player) {
        if (addFreshEntity(player)) players.add(player);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        players.remove(player);
        getAllEntities().remove(player);
    }

    public void save(ProgressListener progress, boolean flush, boolean skipSave) {
        if (skipSave) return;
        var written = getDataStorage().scheduleSave();
        if (flush) written.join();
        chunkSource.save(flush);
    }

    public void close() { chunkSource.close(); }

    @Override public String toString() { return "ServerLevel[" + server.getWorldData().getLevelName() + "]"; }
}
