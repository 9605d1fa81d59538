// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class LevelChunk {
    private final ChunkPos pos;
    private boolean unsaved;

    public LevelChunk(ChunkPos pos, boolean unsaved) {
        this.pos = pos;
        this.unsaved = unsaved;
    }

    public ChunkPos getPos() { return pos; }
    public boolean isUnsaved() { return unsaved; }
    public void markUnsaved() { unsaved = true; }
    public void tryMarkSaved() { unsaved = false; }
}
