// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    private EntityReference<Entity> owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void setOwner(Entity owner) { this.owner = owner == null ? null : EntityReference.of(owner); }
    public Entity getOwner() { return owner == null ? null : owner.getEntity(level(), Entity.class); }
}
