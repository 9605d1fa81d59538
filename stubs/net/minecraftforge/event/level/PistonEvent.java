// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraftforge.eventbus.api.event.characteristic.Cancellable;

public class PistonEvent extends BlockEvent {
    private final Direction direction;
    private final PistonMoveType moveType;

    public PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
        super(level, pos, level.getBlockState(pos));
        this.direction = direction;
        this.moveType = moveType;
    }

    public Direction getDirection() { return direction; }
    public BlockPos getFaceOffsetPos() { return getPos().relative(direction); }
    public PistonMoveType getPistonMoveType() { return moveType; }

    /** A fresh resolver for this move (call resolve()); null outside a Level. */
    public PistonStructureResolver getStructureHelper() {
        LevelAccessor level = getLevel();
        return level instanceof Level world ? new PistonStructureResolver(world, getPos(), direction, moveType == PistonMoveType.EXTEND) : null;
    }

    /**
     * Lacks Forge's isExtend flag; compare the constant with EXTEND instead.
     */
    public enum PistonMoveType { EXTEND, RETRACT }

    public static final class Pre extends PistonEvent implements Cancellable {
        public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) { super(level, pos, direction, moveType); }
    }
}
