// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractMinecart extends Entity {
    protected AbstractMinecart(EntityType<? extends AbstractMinecart> type, Level level) { super(type, level); }
}
