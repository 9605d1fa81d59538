// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.event.characteristic.Cancellable;

public class PlayerXpEvent extends PlayerEvent {
    public PlayerXpEvent(Player player) { super(player); }

    public static final class PickupXp extends PlayerXpEvent implements Cancellable {
        private final ExperienceOrb orb;

        public PickupXp(Player player, ExperienceOrb orb) { super(player); this.orb = orb; }

        public ExperienceOrb getOrb() { return orb; }
    }
}
