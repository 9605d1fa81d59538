// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity {
    private EntityReference<LivingEntity> owner;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) { super(type, level); }

    public LivingEntity getOwner() { return owner == null ? null : owner.getEntity(level(), LivingEntity.class); }
}
