// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class ZombieVillager extends Mob {
    public ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) { super(type, level); }
}
