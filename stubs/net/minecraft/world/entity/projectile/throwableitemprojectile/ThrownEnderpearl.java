// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTeleportEvent;

/** Where the pearl lands (its position) its player owner goes, unless Forge's EnderPearl event is cancelled. */
public class ThrownEnderpearl extends Projectile {
    public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level) { super(type, level); }

    public void onHit(HitResult result) {
        if (getOwner() instanceof ServerPlayer player && player.level() == level()) {
            EntityTeleportEvent.EnderPearl event = new EntityTeleportEvent.EnderPearl(player, getX(), getY(), getZ());
            if (!MinecraftForge.EVENT_BUS.post(event)) player.teleportTo(event.getTargetX(), event.getTargetY(), event.getTargetZ());
        }
        discard();
    }
}
