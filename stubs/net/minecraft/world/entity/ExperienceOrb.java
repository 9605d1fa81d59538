// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }
}
