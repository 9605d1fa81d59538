// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

// The line a piston moves (no sticky branches): up to 12 pushed, fragile ones broken; obsidian and block entities stop it.
public class PistonStructureResolver {
    private final Level level;
    private final BlockPos startPos;
    private final Direction pushDirection;
    private final boolean extending;
    private final List<BlockPos> toPush = new ArrayList<>(), toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.extending = extending;
        pushDirection = extending ? pistonDirection : pistonDirection.getOpposite();
        startPos = extending ? pistonPos.relative(pistonDirection) : pistonPos.relative(pistonDirection).relative(pistonDirection);
    }

    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        for (BlockPos pos = startPos; ; pos = pos.relative(pushDirection)) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) return true;
            if (state.canBeReplaced() || state.getBlock() instanceof CropBlock) return extending && toDestroy.add(pos);
            // Vanilla also halts at bedrock, extended pistons and the world height limits, and
            // follows sticky blocks; here only obsidian, block entities and the 12-block cap stop
            // the line.
            if (state.is(Blocks.OBSIDIAN) || state.hasBlockEntity() || toPush.size() == 12) return false;
            toPush.add(pos);
            if (!extending) return true;
        }
    }

    public List<BlockPos> getToPush() { return toPush; }
    public List<BlockPos> getToDestroy() { return toDestroy; }
}
