// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.event.characteristic.Cancellable;

/** A mob about to break a block; cancelled: it doesn't. */
public final class LivingDestroyBlockEvent implements Cancellable {
    private final LivingEntity entity;
    private final BlockPos pos;

    public LivingDestroyBlockEvent(LivingEntity entity, BlockPos pos) { this.entity = entity; this.pos = pos; }

    public LivingEntity getEntity() { return entity; }
    public BlockPos getPos() { return pos; }
}
