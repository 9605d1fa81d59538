// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    public final int containerId;

    protected AbstractContainerMenu(int containerId) { this.containerId = containerId; }
}
