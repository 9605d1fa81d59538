// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Gets its chunk already built at construction, unlike Minecraft's holder, which loads it through
 * futures.
 */
public class ChunkHolder {
    private final ChunkPos pos;
    private final LevelChunk chunk;
    private boolean full;
    private boolean wasAccessibleSinceLastSave;

    public ChunkHolder(ChunkPos pos, LevelChunk chunk) {
        this.pos = pos;
        this.chunk = chunk;
    }

    public ChunkPos getPos() { return pos; }
    public LevelChunk getLatestChunk() { return chunk; }
    public LevelChunk getFullChunkNow() { return full ? chunk : null; }
    void setFull(boolean full) {
        this.full = full;
        wasAccessibleSinceLastSave |= full;
    }
    public boolean wasAccessibleSinceLastSave() { return wasAccessibleSinceLastSave; }
    public void refreshAccessibility() { wasAccessibleSinceLastSave = full; }
}
