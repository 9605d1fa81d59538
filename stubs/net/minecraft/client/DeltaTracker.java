// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = paused -> 0F;

    float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame);
}
