// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal {
    private EntityReference<LivingEntity> owner;
    private boolean tame;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    public boolean isTame() { return tame; }
    public void setTame(boolean tame, boolean applyTamingSideEffects) { this.tame = tame; }
    public void tame(Player player) { setTame(true, true); setOwner(player); }
    public void setOwner(LivingEntity owner) { this.owner = owner == null ? null : EntityReference.of(owner); }
    public EntityReference<LivingEntity> getOwnerReference() { return owner; }
    // Null while the owner is not in this level (offline or elsewhere).
    public LivingEntity getOwner() { return owner == null ? null : owner.getEntity(level(), LivingEntity.class); }
}
