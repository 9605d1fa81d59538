// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.bus.BusGroup;

public final class MinecraftForge {
    public static final BusGroup EVENT_BUS = BusGroup.DEFAULT;

    private MinecraftForge() {}
}
