// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** The client's copy of a level: its blocks are those the server has (what the chunk packets would bring). */
public class ClientLevel extends Level {
    private final Level server;

    public ClientLevel(Level server) {
        super(server.dimension(), true);
        this.server = server;
    }

    public Level server() { return server; }

    @Override public BlockState getBlockState(BlockPos pos) { return server.getBlockState(pos); }
    @Override public boolean hasChunk(int x, int z) { return server.hasChunk(x, z); }

    @Override public int getHeight(Heightmap.Types type, int x, int z) { return server.getHeight(type, x, z); }
}
