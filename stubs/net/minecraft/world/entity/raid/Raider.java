// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity.raid;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class Raider extends Mob {
    protected Raider(EntityType<? extends Raider> type, Level level) { super(type, level); }

    /** No raid ever runs in the stand-in. */
    public boolean hasActiveRaid() { return false; }
}
