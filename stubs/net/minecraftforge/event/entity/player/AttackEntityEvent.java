// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.event.characteristic.Cancellable;

public final class AttackEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity target;

    public AttackEntityEvent(Player player, Entity target) { super(player); this.target = target; }

    public Entity getTarget() { return target; }
}
