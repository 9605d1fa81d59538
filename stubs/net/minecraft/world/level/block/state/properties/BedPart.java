// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.block.state.properties;

public enum BedPart { HEAD, FOOT }
