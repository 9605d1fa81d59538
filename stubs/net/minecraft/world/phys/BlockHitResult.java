// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private boolean miss;

    /**
     * Location and inside are ignored here; vanilla keeps them for getLocation and isInside.
     */
    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) { this.direction = direction; this.blockPos = blockPos; }

    public static BlockHitResult miss(Vec3 location, Direction direction, BlockPos pos) {
        BlockHitResult result = new BlockHitResult(location, direction, pos, false);
        result.miss = true;
        return result;
    }
    public BlockPos getBlockPos() { return blockPos; }
    public Direction getDirection() { return direction; }
    public Type getType() { return miss ? Type.MISS : Type.BLOCK; }
}
