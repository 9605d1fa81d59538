// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.event.entity.living.MobSpawnEvent;

public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final MobCategory category;

    public EntityType(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

    public MobCategory getCategory() { return category; }

    // Players come from the server; a mob remembers why it spawned.
    public T create(Level level, EntitySpawnReason reason) {
        T entity = factory == null ? null : factory.create(this, level);
        if (entity instanceof Mob mob) mob.spawnReason = reason;
        return entity;
    }

    /** Null: refused. Natural and spawner spawns (NaturalSpawner, BaseSpawner) first pass Forge's placement and position checks. */
    public T spawn(ServerLevel level, BlockPos pos, EntitySpawnReason reason) {
        boolean checked = switch (reason) { case NATURAL, CHUNK_GENERATION, SPAWNER, TRIAL_SPAWNER, PATROL -> true; default -> false; };
        var placement = new MobSpawnEvent.SpawnPlacementCheck(this, level, reason, pos);
        if (checked && MinecraftForge.EVENT_BUS.post(placement) | placement.getResult() == Result.DENY) return null;
        T entity = create(level, reason);
        if (entity == null) return null;
        // Yaw stays at 0 here; Minecraft gives an entity spawned this way a random yaw.
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        if (entity instanceof Mob mob) {
            var position = new MobSpawnEvent.PositionCheck(mob, level, reason);
            if (checked && MinecraftForge.EVENT_BUS.post(position) | position.getResult() == Result.DENY) return null;
            var finalize = new MobSpawnEvent.FinalizeSpawn(mob, level, reason);
            if (MinecraftForge.EVENT_BUS.post(finalize) | finalize.isSpawnCancelled()) return null;
        }
        return level.addFreshEntity(entity) ? entity : null;
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
