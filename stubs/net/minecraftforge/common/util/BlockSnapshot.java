// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** A block position as it was before a change (its state captured at creation). */
public final class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(LevelAccessor level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
        this.state = level.getBlockState(pos);
    }

    /**
     * The dimension is ignored here, unlike Forge, which stores it.
     */
    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos) { return new BlockSnapshot(level, pos); }

    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }
    public BlockState getCurrentBlock() { return level.getBlockState(pos); }
}
