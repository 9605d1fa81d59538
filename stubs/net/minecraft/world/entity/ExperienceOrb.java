// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerXpEvent;

public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }
    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityTypes.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    /** Taken unless Forge's PickupXp is cancelled. */
    public void playerTouch(Player player) {
        if (level().isClientSide() || MinecraftForge.EVENT_BUS.post(new PlayerXpEvent.PickupXp(player, this))) return;
        player.giveExperiencePoints(value);
        discard();
    }
}
