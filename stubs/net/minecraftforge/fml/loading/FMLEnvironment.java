// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Set by ModLoader.loadMods. */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {}
}
