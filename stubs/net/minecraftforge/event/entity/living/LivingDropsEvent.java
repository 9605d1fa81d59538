// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.event.characteristic.Cancellable;

/** Cancelled: nothing is dropped. */
public final class LivingDropsEvent implements Cancellable {
    private final LivingEntity entity;

    public LivingDropsEvent(LivingEntity entity) { this.entity = entity; }

    public LivingEntity getEntity() { return entity; }
}
