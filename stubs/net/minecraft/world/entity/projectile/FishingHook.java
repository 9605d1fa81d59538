// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    public FishingHook(EntityType<? extends FishingHook> type, Level level) { super(type, level); }
}
