// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuProvider {
    default AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) { return new AbstractContainerMenu() {}; }
}
