// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private boolean unsaved;

    public LevelChunk(Level level, ChunkPos pos, boolean unsaved) {
        this.level = level;
        this.pos = pos;
        this.unsaved = unsaved;
    }

    public Level getLevel() { return level; }
    public ChunkPos getPos() { return pos; }
    public boolean isUnsaved() { return unsaved; }
    public void markUnsaved() { unsaved = true; }
    public void tryMarkSaved() { unsaved = false; }
}
