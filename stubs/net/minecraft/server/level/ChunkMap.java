// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.level;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;

/** Holds the loaded chunks of one dimension, unloads them when nothing needs them, and saves them to {@code region/}. */
public class ChunkMap {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final ServerLevel level;
    private final Path regionFolder;
    private Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    private final LongSet toDrop = new LongOpenHashSet();
    private final Queue<Runnable> unloadQueue = new ConcurrentLinkedQueue<>();
    private final Long2LongMap nextChunkSaveTime = new Long2LongOpenHashMap();
    private final LongSet chunksToEagerlySave = new LongLinkedOpenHashSet();

    public ChunkMap(ServerLevel level, Path regionFolder) {
        this.level = level;
        this.regionFolder = regionFolder;
    }

    public ChunkHolder getVisibleChunkIfPresent(long pos) { return visibleChunkMap.get(pos); }

    /** Makes full every chunk in {@code needed} (loading it from its file or creating it) and schedules the others to drop. */
    void updateChunks(LongSet needed) {
        // Chunks become full at once and synchronously here, from the given set alone, whereas
        // Minecraft raises them through asynchronous load and generation stages driven by ticket
        // levels.
        for (LongIterator it = needed.iterator(); it.hasNext(); ) {
            long pos = it.nextLong();
            ChunkHolder holder = visibleChunkMap.get(pos);
            if (holder == null) {
                ChunkPos chunkPos = new ChunkPos((int) pos, (int) (pos >>> 32));
                // The chunk file is only checked for existence and never read, so nothing saved
                // comes back into the new chunk, whereas Minecraft loads the stored chunk data.
                holder = new ChunkHolder(chunkPos, new LevelChunk(chunkPos, !Files.exists(file(chunkPos))));
                visibleChunkMap.put(pos, holder);
            }
            holder.setFull(true);
        }
        for (Long2ObjectLinkedOpenHashMap.Entry<ChunkHolder> entry : visibleChunkMap.long2ObjectEntrySet()) {
            if (!needed.contains(entry.getLongKey()) && entry.getValue().getFullChunkNow() != null) {
                entry.getValue().setFull(false);
                toDrop.add(entry.getLongKey());
            }
        }
    }

    protected void tick(BooleanSupplier haveTime) {
        processUnloads(haveTime);
    }

    private void processUnloads(BooleanSupplier haveTime) {
        LongIterator it = toDrop.iterator();
        while (it.hasNext()) {
            long pos = it.nextLong();
            ChunkHolder holder = visibleChunkMap.get(pos);
            if (holder != null && holder.getFullChunkNow() == null) unloadQueue.add(() -> scheduleUnload(pos, holder));
            it.remove();
        }
        int backlog = Math.max(0, unloadQueue.size() - 2000);
        Runnable task;
        while ((backlog > 0 || haveTime.getAsBoolean()) && (task = unloadQueue.poll()) != null) {
            backlog--;
            task.run();
        }
        saveChunksEagerly(haveTime);
    }

    private void scheduleUnload(long pos, ChunkHolder holder) {
        if (holder.getFullChunkNow() != null || visibleChunkMap.get(pos) != holder) return;
        LevelChunk chunk = holder.getLatestChunk();
        if (chunk.isUnsaved()) save(chunk);
        visibleChunkMap.remove(pos);
        nextChunkSaveTime.remove(pos);
        chunksToEagerlySave.remove(pos);
    }

    private void saveChunksEagerly(BooleanSupplier haveTime) {
        long now = System.currentTimeMillis();
        int saved = 0;
        LongIterator it = chunksToEagerlySave.iterator();
        while (saved < 20 && haveTime.getAsBoolean() && it.hasNext()) {
            long pos = it.nextLong();
            ChunkHolder holder = visibleChunkMap.get(pos);
            if (holder == null || !holder.getLatestChunk().isUnsaved()) {
                it.remove();
            } else if (this.saveChunkIfNeeded(holder, now)) {
                saved++;
                it.remove();
            }
        }
    }

    private boolean saveChunkIfNeeded(ChunkHolder holder, long now) {
        if (!holder.wasAccessibleSinceLastSave()) return false;
        LevelChunk chunk = holder.getLatestChunk();
        if (!chunk.isUnsaved()) return false;
        long pos = holder.getPos().pack();
        if (now < nextChunkSaveTime.getOrDefault(pos, -1L)) return false;
        boolean saved = save(chunk);
        holder.refreshAccessibility();
        if (saved) nextChunkSaveTime.put(pos, now + 10000L);
        return saved;
    }

    protected void saveAllChunks(boolean flush) {
        if (flush) {
            for (ChunkHolder holder : visibleChunkMap.values()) {
                if (!holder.wasAccessibleSinceLastSave()) continue;
                holder.refreshAccessibility();
                if (holder.getLatestChunk().isUnsaved()) save(holder.getLatestChunk());
            }
            processUnloads(() -> true);
        } else {
            nextChunkSaveTime.clear();
            long now = System.currentTimeMillis();
            for (ChunkHolder holder : visibleChunkMap.values()) saveChunkIfNeeded(holder, now);
        }
    }

    /**
     * Each chunk gets its own compressed NBT file here, whereas Minecraft packs 32 by 32 chunks
     * into one region file.
     */
    private Path file(ChunkPos pos) { return regionFolder.resolve("c." + pos.x() + "." + pos.z() + ".dat"); }

    private boolean save(LevelChunk chunk) {
        // Only the position, status, last update tick and data version are written, with no block
        // sections, heightmaps, entities or block entities as Minecraft stores them.
        CompoundTag tag = NbtUtils.addCurrentDataVersion(new CompoundTag());
        tag.putInt("xPos", chunk.getPos().x());
        tag.putInt("zPos", chunk.getPos().z());
        tag.putString("Status", "minecraft:full");
        tag.putLong("LastUpdate", level.getServer().getTickCount());
        try {
            Files.createDirectories(regionFolder);
            NbtIo.writeCompressed(tag, file(chunk.getPos()));
            chunk.tryMarkSaved();
            return true;
        } catch (IOException e) {
            LOGGER.error("Failed to save chunk {},{}", chunk.getPos().x(), chunk.getPos().z(), e);
            return false;
        }
    }
}
