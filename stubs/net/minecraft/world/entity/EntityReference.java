// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public final class EntityReference<T extends Entity> {
    private final UUID uuid;

    private EntityReference(UUID uuid) { this.uuid = uuid; }

    public static <T extends Entity> EntityReference<T> of(T entity) { return new EntityReference<>(entity.getUUID()); }
    public T getEntity(Level level, Class<T> type) { return level.getEntity(uuid) instanceof Entity e && type.isInstance(e) ? type.cast(e) : null; }
}
