// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.eventbus.api.event.characteristic.Cancellable;

public class BlockEvent {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    public BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) { this.level = level; this.pos = pos; this.state = state; }

    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }

    public static final class BreakEvent extends BlockEvent implements Cancellable {
        private final Player player;
        private Result result = Result.DEFAULT;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) { super(level, pos, state); this.player = player; }

        public Player getPlayer() { return player; }
        public Result getResult() { return result; }
        public void setResult(Result result) { this.result = result; }
    }

    /** Posted once the block is set: the snapshot holds the replaced state, the level the placed one. */
    public static class EntityPlaceEvent extends BlockEvent implements Cancellable {
        private final BlockState placedBlock;
        private final Entity entity;

        public EntityPlaceEvent(BlockSnapshot snapshot, Entity entity) {
            super(snapshot.getLevel(), snapshot.getPos(), snapshot.getState());
            this.placedBlock = snapshot.getCurrentBlock();
            this.entity = entity;
        }

        /** The placing entity; null when none. */
        public Entity getEntity() { return entity; }
        public BlockState getPlacedBlock() { return placedBlock; }
    }

    public static final class EntityMultiPlaceEvent extends EntityPlaceEvent {
        private final List<BlockSnapshot> snapshots;

        public EntityMultiPlaceEvent(List<BlockSnapshot> snapshots, Entity entity) {
            super(snapshots.getFirst(), entity);
            this.snapshots = List.copyOf(snapshots);
        }

        public List<BlockSnapshot> getReplacedBlockSnapshots() { return snapshots; }
    }

    public static final class FarmlandTrampleEvent extends BlockEvent implements Cancellable {
        private final Entity entity;

        public FarmlandTrampleEvent(Level level, BlockPos pos, BlockState state, Entity entity) { super(level, pos, state); this.entity = entity; }

        public Entity getEntity() { return entity; }
    }

    /** A fluid setting a block (flowing, or lava lighting fire); liquidPos is where the fluid is. */
    public static final class FluidPlaceBlockEvent extends BlockEvent implements Cancellable {
        private final BlockPos liquidPos;

        /**
         * Unlike Forge, whose event state is the block already at pos and which offers the
         * original state and a settable new state apart, this stub stores the new state as the
         * event state, so getState and getNewState give the same value and it can't be changed.
         */
        public FluidPlaceBlockEvent(LevelAccessor level, BlockPos pos, BlockPos liquidPos, BlockState newState) { super(level, pos, newState); this.liquidPos = liquidPos; }

        public BlockPos getLiquidPos() { return liquidPos; }
        public BlockState getNewState() { return getState(); }
    }
}
