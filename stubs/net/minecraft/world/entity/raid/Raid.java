// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity.raid;

public class Raid {
    private boolean stopped;

    public boolean isActive() { return !stopped; }
    public void stop() { stopped = true; }
}
