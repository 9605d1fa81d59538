// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.SavedDataStorage;

public class ServerChunkCache {
    /** Chunks within this many chunks of a player stay loaded (a small view distance). */
    public static final int PLAYER_RADIUS = 2;
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final TicketStorage ticketStorage = new TicketStorage();
    private final SavedDataStorage dataStorage;

    public ServerChunkCache(ServerLevel level, Path dimensionFolder) {
        this.level = level;
        this.chunkMap = new ChunkMap(level, dimensionFolder.resolve("region"));
        this.dataStorage = new SavedDataStorage(dimensionFolder.resolve("data"), level.registryAccess());
    }

    public LevelChunk getChunkNow(int x, int z) {
        ChunkHolder holder = chunkMap.getVisibleChunkIfPresent(ChunkPos.pack(x, z));
        return holder == null ? null : holder.getFullChunkNow();
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) { ticketStorage.addTicketWithRadius(type, pos, radius); }
    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) { ticketStorage.removeTicketWithRadius(type, pos, radius); }
    public TicketStorage ticketStorage() { return ticketStorage; }
    public SavedDataStorage getDataStorage() { return dataStorage; }

    /**
     * Rebuilds the needed set from scratch each tick as squares around loading tickets and
     * players. Minecraft instead uses a distance manager that propagates ticket levels, and its
     * players load by the server's view distance rather than a fixed radius.
     */
    public void tick(BooleanSupplier haveTime) {
        ticketStorage.purgeStaleTickets();
        LongSet needed = new LongOpenHashSet();
        for (Long2ObjectMap.Entry<List<Ticket>> entry : ticketStorage.tickets().long2ObjectEntrySet()) {
            long pos = entry.getLongKey();
            for (Ticket ticket : entry.getValue()) {
                if (ticket.getType().doesLoad()) square(needed, (int) pos, (int) (pos >>> 32), TicketStorage.FULL_LEVEL - ticket.getTicketLevel());
            }
        }
        for (ServerPlayer player : level.players()) square(needed, player.chunkPosition().x(), player.chunkPosition().z(), PLAYER_RADIUS);
        chunkMap.updateChunks(needed);
        chunkMap.tick(haveTime);
    }

    private static void square(LongSet set, int x, int z, int radius) {
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) set.add(ChunkPos.pack(x + dx, z + dz));
    }

    public void save(boolean flush) { chunkMap.saveAllChunks(flush); }
    public void deactivateTicketsOnClosing() { ticketStorage.deactivateTicketsOnClosing(); }

    public void close() {
        save(true);
        dataStorage.close();
    }
}
