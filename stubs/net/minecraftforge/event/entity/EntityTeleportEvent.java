// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.event.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.event.characteristic.Cancellable;

/** Listeners of this class also see EnderPearl and ChorusFruit. */
public class EntityTeleportEvent implements Cancellable {
    private final Entity entity;
    /**
     * The target is final and has no setters, so a listener cannot redirect the teleport, unlike
     * Forge, whose event has setTargetX, setTargetY and setTargetZ.
     */
    private final double targetX, targetY, targetZ;

    public EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) { this.entity = entity; this.targetX = targetX; this.targetY = targetY; this.targetZ = targetZ; }

    public Entity getEntity() { return entity; }
    public double getTargetX() { return targetX; }
    public double getTargetY() { return targetY; }
    public double getTargetZ() { return targetZ; }

    public static final class EnderPearl extends EntityTeleportEvent {
        public EnderPearl(ServerPlayer player, double targetX, double targetY, double targetZ) { super(player, targetX, targetY, targetZ); }
    }

    public static final class ChorusFruit extends EntityTeleportEvent {
        public ChorusFruit(LivingEntity entity, double targetX, double targetY, double targetZ) { super(entity, targetX, targetY, targetZ); }
    }
}
