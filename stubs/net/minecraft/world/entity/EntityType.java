// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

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

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
