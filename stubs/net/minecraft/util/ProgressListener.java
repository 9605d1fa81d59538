// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.util;

public interface ProgressListener {}
