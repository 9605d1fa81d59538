// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {}
