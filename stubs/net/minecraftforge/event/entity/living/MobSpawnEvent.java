// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.common.util.Result;

/**
 * Unlike Forge, this stub has no getX, getY or getZ; read the position from getEntity().
 */
public class MobSpawnEvent {
    private final Mob mob;
    private final ServerLevelAccessor level;
    private final EntitySpawnReason reason;

    protected MobSpawnEvent(Mob mob, ServerLevelAccessor level, EntitySpawnReason reason) { this.mob = mob; this.level = level; this.reason = reason; }

    public Mob getEntity() { return mob; }
    public ServerLevelAccessor getLevel() { return level; }
    public EntitySpawnReason getSpawnReason() { return reason; }

    /** Before a mob exists: may this type spawn here? DENY refuses it. */
    public static final class SpawnPlacementCheck {
        private final EntityType<?> type;
        private final ServerLevelAccessor level;
        private final EntitySpawnReason reason;
        private final BlockPos pos;
        private Result result = Result.DEFAULT;

        public SpawnPlacementCheck(EntityType<?> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos) { this.type = type; this.level = level; this.reason = reason; this.pos = pos; }

        public EntityType<?> getEntityType() { return type; }
        public ServerLevelAccessor getLevel() { return level; }
        public EntitySpawnReason getSpawnReason() { return reason; }
        public BlockPos getPos() { return pos; }
        public Result getResult() { return result; }
        public void setResult(Result result) { this.result = result; }
    }

    /** The mob exists at its position; DENY refuses the spawn. */
    public static final class PositionCheck extends MobSpawnEvent {
        private Result result = Result.DEFAULT;

        public PositionCheck(Mob mob, ServerLevelAccessor level, EntitySpawnReason reason) { super(mob, level, reason); }

        public Result getResult() { return result; }
        public void setResult(Result result) { this.result = result; }
    }

    /**
     * Not cancellable in this stub, so setSpawnCancelled is the only way to refuse the spawn, and
     * a boolean listener for it is rejected by register; Forge also lets this event be cancelled
     * to skip only the mob's finalizeSpawn.
     */
    public static final class FinalizeSpawn extends MobSpawnEvent {
        private boolean spawnCancelled;

        public FinalizeSpawn(Mob mob, ServerLevelAccessor level, EntitySpawnReason reason) { super(mob, level, reason); }

        public boolean isSpawnCancelled() { return spawnCancelled; }
        public void setSpawnCancelled(boolean cancel) { spawnCancelled = cancel; }
    }
}
