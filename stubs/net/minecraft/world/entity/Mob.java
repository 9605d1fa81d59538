// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    EntitySpawnReason spawnReason;

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    public EntitySpawnReason getSpawnReason() { return spawnReason; }
}
