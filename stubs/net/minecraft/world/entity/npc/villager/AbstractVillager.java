// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends Mob {
    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }
}
