// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class PlayerContainerEvent extends PlayerEvent {
    private final AbstractContainerMenu container;

    public PlayerContainerEvent(Player player, AbstractContainerMenu container) { super(player); this.container = container; }

    public AbstractContainerMenu getContainer() { return container; }

    /** Posted once the menu is the player's open one. */
    public static final class Open extends PlayerContainerEvent {
        public Open(Player player, AbstractContainerMenu container) { super(player, container); }
    }
}
